/*
 * Runs a scan as a foreground service. onStartCommand posts a zero-progress notification, promotes
 * the service to the foreground, then starts runScan on a new thread. Each file that ScanJob
 * reports replaces that same notification and is broadcast as ACTION_PROGRESS, restricted to this
 * app's package. The end of the scan, whether it succeeds or fails, is broadcast as ACTION_DONE,
 * and the service then stops itself.
 */
package net.weldevo.android

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * Runs a scan in the background as a foreground service. Keeps a progress
 * notification up to date and broadcasts progress and the final result to the UI.
 */
class ScanService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notify.channel(this)
        val initial = Notify.scanProgress(this, 0, 0, "")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 (Q) onward the data-sync foreground service type is passed; older
            // releases accept only the id and the notification.
            startForeground(Notify.SCAN_NOTIFICATION_ID, initial,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(Notify.SCAN_NOTIFICATION_ID, initial)
        }
        // The scan runs off the main thread so onStartCommand returns at once; START_NOT_STICKY
        // tells the system not to recreate the service after it is killed mid-scan.
        Thread { runScan() }.start()
        return START_NOT_STICKY
    }

    private fun runScan() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            val result = ScanJob.run(this, object : Scanner.Progress {
                override fun onFile(done: Int, total: Int, name: String): Boolean {
                    nm.notify(Notify.SCAN_NOTIFICATION_ID, Notify.scanProgress(this@ScanService, done, total, name))
                    sendBroadcast(Intent(ACTION_PROGRESS)
                        .setPackage(packageName)
                        .putExtra("done", done).putExtra("total", total).putExtra("name", name))
                    return true   // always continue: background scans run to completion
                }
            })
            nm.notify(Notify.SCAN_NOTIFICATION_ID, Notify.scanDone(this, result.scanned, result.newFindings))
            sendBroadcast(Intent(ACTION_DONE).setPackage(packageName)
                .putExtra("scanned", result.scanned).putExtra("found", result.newFindings))
        } catch (e: Exception) {
            // On an exception the progress notification is left as it was, and the UI gets a done
            // broadcast with zero counts and error set to true.
            sendBroadcast(Intent(ACTION_DONE).setPackage(packageName)
                .putExtra("scanned", 0).putExtra("found", 0).putExtra("error", true))
        } finally {
            // In finally, so every run ends by stopping the service, whether the scan succeeded or
            // threw.
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_PROGRESS = "net.weldevo.android.SCAN_PROGRESS"
        const val ACTION_DONE = "net.weldevo.android.SCAN_DONE"
        fun start(ctx: Context) {
            // Starting through startForegroundService obliges the service to call startForeground
            // promptly, which is why onStartCommand does that before any other work.
            ContextCompat.startForegroundService(ctx, Intent(ctx, ScanService::class.java))
        }
    }
}
