/*
 * Creates the app's two notification channels and posts alert notifications that reopen
 * MainActivity at a given URL. post first debounces by tag through recentTags, a process-wide map
 * shared by all callers. It then builds an alert-channel notification whose tap intent carries the
 * URL as the "url" extra that MainActivity.handleIntent reads. ensureChannels should have run
 * before post so that the alerts channel exists.
 */
package com.tellera.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import java.util.concurrent.ConcurrentHashMap

object NotificationHelper {
    const val CHANNEL_ALERTS = "xb_alerts"
    const val CHANNEL_KEEPALIVE = "xb_keepalive"

    // 去抖：同 tag 在 10 秒内只弹一次
    private val recentTags = ConcurrentHashMap<String, Long>()

    /**
     * Creating a channel whose ID already exists leaves the user's changed settings in place, so
     * this can be called on every launch and after every permission answer.
     */
    fun ensureChannels(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            ctx.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = ctx.getString(R.string.notif_channel_desc)
            enableVibration(true)
            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                attr
            )
        }
        nm.createNotificationChannel(alerts)
        val keep = NotificationChannel(
            CHANNEL_KEEPALIVE,
            ctx.getString(R.string.keepalive_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "向标后台保活通知"
            setSound(null, null)
        }
        nm.createNotificationChannel(keep)
    }

    fun post(ctx: Context, title: String, body: String, tag: String?, url: String = WebViewFactory.HOME_URL) {
        val key = tag ?: "default"
        val now = System.currentTimeMillis()
        // 去抖：10s 内同 tag 不再重复弹
        val prev = recentTags.putIfAbsent(key, now)
        // Trace for one tag: the first post at t0 stores t0 and shows. A post at t0+5s finds the
        // gap under 10 s and returns. A post at t0+15s passes this check.
        if (prev != null && now - prev < 10_000) return
        // For the t0+15s case, the stored t0 is 15 s old, so it is replaced with the new time, and
        // the next 10 s window starts from it.
        if (now - (recentTags[key] ?: 0L) >= 10_000) {
            recentTags[key] = now
        }

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("url", url)
        }
        // 每个 tag 用自己的请求码，否则所有通知共用一个 PendingIntent，点开的都是最新的 url
        val pi = PendingIntent.getActivity(
            ctx, key.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(ctx, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title.ifBlank { "向标" })
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .build()
        try {
            // The tag and the ID are both derived from key, so a later post with the same tag
            // replaces the earlier notification instead of stacking.
            nm.notify(key, key.hashCode(), n)
        } catch (_: Exception) {
        }
    }
}
