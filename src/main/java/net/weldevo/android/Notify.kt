/*
 * Builds and posts the app's notifications on one shared channel. alert() makes sure the channel
 * exists and posts each detection alert under a fresh id. scanProgress() and scanDone() only build
 * Notification objects for a caller to post. They do not create the channel, so channel() must
 * have run before they are shown.
 */
package net.weldevo.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Detection alerts + scan progress notifications.
 */
object Notify {

    const val CHANNEL = "aeav_alerts"
    /**
     * Each alert takes the next value, starting at 2000, so alerts stack instead of replacing one
     * another and stay clear of SCAN_NOTIFICATION_ID.
     */
    private val idCounter = AtomicInteger(2000)

    fun channel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Checked first so that the repeated calls from alert() do nothing once the channel
        // exists.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, ctx.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    fun alert(ctx: Context, title: String, text: String) {
        channel(ctx)
        val n = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        try {
            // Without the notification permission the post throws and the alert is dropped
            // silently, but the id is still used up.
            NotificationManagerCompat.from(ctx).notify(idCounter.getAndIncrement(), n)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS not granted
        }
    }

    /** Foreground-style persistent progress while scanning. */
    fun scanProgress(ctx: Context, done: Int, total: Int, name: String): Notification {
        return NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(ctx.getString(R.string.notif_scan_title))
            .setContentText("$done / $total — $name")
            .setProgress(total, done, total <= 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    fun scanDone(ctx: Context, scanned: Int, found: Int): Notification {
        // A found count of 0 picks the no-threats text; scanned 120 and found 2 gives the
        // threat(s) text with both numbers.
        val text = if (found == 0) "Scan complete — $scanned files, no threats."
        else "Scan complete — $scanned files, $found threat(s) found."
        return NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(ctx.getString(R.string.notif_scan_title))
            .setContentText(text)
            .setAutoCancel(true)
            .build()
    }

    const val SCAN_NOTIFICATION_ID = 1001
}
