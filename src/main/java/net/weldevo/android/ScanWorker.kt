/*
 * Schedules and runs the periodic background scan through WorkManager. schedule enqueues a 6-hour
 * periodic request under a single unique name. Each run calls ScanJob on the IO dispatcher and
 * turns any exception into a retry.
 */
package net.weldevo.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic background scan (every 6h) via [ScanJob]; a failed run is retried.
 */
class ScanWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            ScanJob.run(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        const val UNIQUE_NAME = "aeav-periodic-scan"

        /** Ensure the 6-hourly background scan is scheduled (idempotent). */
        fun schedule(ctx: Context) {
            val request = PeriodicWorkRequest.Builder(ScanWorker::class.java, 6, TimeUnit.HOURS)
                .addTag("")
                .build()
            // KEEP leaves an already enqueued request with this name untouched, so calling
            // schedule repeatedly does not restart the 6-hour period.
            WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }
}
