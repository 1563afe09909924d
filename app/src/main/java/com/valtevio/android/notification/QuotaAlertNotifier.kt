/*
 * Posts a high-priority system notification for a quota alert decision. Each call first makes sure
 * the alert channel exists. It then returns silently on Android 13 and later if notification
 * permission is missing. Otherwise it builds a notification with the endpoint name, the remaining
 * percentage and the threshold.
 */
package com.valtevio.android.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.valtevio.android.R
import com.valtevio.android.ui.logs.QuotaAlertDecision

class QuotaAlertNotifier(
    private val context: Context,
) {
    internal fun notifyQuotaAlert(alert: QuotaAlertDecision) {
        // The channel is created before the permission check, so it exists even when posting is
        // skipped.
        ensureChannel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // toInt truncates toward zero, so a ratio of 0.157 is shown as 15%.
        val remainingPercent = (alert.remainingRatio * 100.0f).toInt()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("${alert.endpointName} 额度预警")
            .setContentText("当前剩余额度 $remainingPercent%，已低于 ${alert.thresholdPercent}% 阈值。")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The id comes from the endpoint id, so a newer alert for the same endpoint replaces the
        // earlier one.
        NotificationManagerCompat.from(context).notify(alert.endpointId.hashCode(), notification)
    }

    private fun ensureChannel() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early when the channel already exists, so it is created only on the first call.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "额度预警",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "当剩余额度低于阈值时发送提醒"
        }
        manager.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "quota-alerts"
    }
}
