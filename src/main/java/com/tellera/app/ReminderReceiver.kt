/*
 * Turns a reminder broadcast into a native notification only while MainActivity is not in the
 * foreground, filling defaults for any missing extras before calling NotificationHelper.post.
 */
package com.tellera.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // 前台时不弹原生通知
        if (MainActivity.isForeground) return
        val title = intent.getStringExtra("title") ?: "提醒"
        val body = intent.getStringExtra("body") ?: ""
        // The tag falls back to the id extra and then to a fixed value. It becomes both the
        // debounce key and the notification identity.
        val tag = intent.getStringExtra("tag") ?: intent.getStringExtra("id") ?: "reminder"
        val url = intent.getStringExtra("url") ?: WebViewFactory.NOTIFY_PAGE
        NotificationHelper.post(context, title, body, tag, url)
    }
}
