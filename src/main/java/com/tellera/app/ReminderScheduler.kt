/*
 * Turns a list of reminders into AlarmManager broadcasts aimed at ReminderReceiver, and remembers
 * in SharedPreferences which reminder IDs currently hold an alarm. schedule reads the stored ID
 * set, registers an alarm for each item due within the next fourteen days, cancels each stored ID
 * that got no alarm this round, then overwrites the stored set. cancelAll cancels every stored ID.
 * Both build alarms through pendingIntent, whose request code is derived from the ID, so one ID
 * always maps to the same alarm slot.
 */
package com.tellera.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

/**
 * AlarmManager wrapper that schedules a local notification for each pending
 * reminder. Keeps track of which IDs are scheduled so stale ones can be cancelled.
 */
object ReminderScheduler {
    private const val PREFS = "reminder_state"
    private const val KEY_SCHEDULED = "scheduled_ids"

    /**
     * Every field except fireAtMs travels to the receiver as an intent extra; fireAtMs is
     * wall-clock epoch milliseconds, matching RTC_WAKEUP.
     */
    data class Item(
        val id: String,
        val title: String,
        val body: String,
        val fireAtMs: Long,
        val tag: String,
        val url: String
    )

    fun schedule(context: Context, items: List<Item>) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val now = System.currentTimeMillis()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scheduled = decodeScheduled(prefs)
        val newlyScheduled = mutableSetOf<String>()

        for (item in items) {
            // Only schedule reminders due within the next 14 days
            if (item.fireAtMs <= now) continue
            // The window is 1000 × 60 × 60 × 24 × 14 = 1,209,600,000 ms, so an item due fifteen
            // days out is skipped now and picked up by a later sync.
            if (item.fireAtMs > now + 1000L * 60 * 60 * 24 * 14) continue
            newlyScheduled.add(item.id)
            val pi = pendingIntent(context, item)
            try {
                // On Android 12 and later without exact-alarm permission, the alarm is inexact;
                // otherwise exact, and both variants still fire in Doze.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAtMs, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAtMs, pi)
                }
            } catch (_: Exception) {
                // If the exact call throws, an inexact alarm is attempted instead; a second
                // failure leaves that item without an alarm but still recorded in newlyScheduled.
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.fireAtMs, pi) } catch (_: Exception) {}
            }
        }

        // Cancel stale
        for (oldId in scheduled) {
            if (!newlyScheduled.contains(oldId)) {
                try {
                    // PendingIntent matching ignores extras, so the request code and the receiver
                    // class are enough to find the alarm; the blank title and body do not matter.
                    am.cancel(pendingIntent(context, Item(oldId, "", "", 0, oldId, WebViewFactory.HOME_URL)))
                } catch (_: Exception) {}
            }
        }
        /**
         * Only IDs scheduled in this call are stored, so items now past or out of range drop out
         * and will not be cancelled again.
         */
        encodeScheduled(prefs, newlyScheduled)
    }

    fun cancelAll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for (id in decodeScheduled(prefs)) {
            try { am.cancel(pendingIntent(context, Item(id, "", "", 0, id, WebViewFactory.HOME_URL))) } catch (_: Exception) {}
        }
        // An empty JSON array is stored rather than removing the key, which decodeScheduled also
        // reads as an empty set.
        prefs.edit().putString(KEY_SCHEDULED, "[]").apply()
    }

    /**
     * Clearing the sign bit keeps the code non-negative, e.g. a hash of -5 becomes 2147483643.
     */
    private fun requestCode(id: String): Int = id.hashCode() and 0x7FFFFFFF

    private fun pendingIntent(context: Context, item: Item): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            putExtra("id", item.id)
            putExtra("title", item.title)
            putExtra("body", item.body)
            putExtra("tag", item.tag)
            putExtra("url", item.url)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCode(item.id), intent, flags)
    }

    /**
     * Expects [{"id":"..."}, ...]; unparseable JSON yields an empty set, and entries without a
     * non-empty id are skipped.
     */
    private fun decodeScheduled(prefs: SharedPreferences): Set<String> {
        val raw = prefs.getString(KEY_SCHEDULED, "[]") ?: "[]"
        val out = mutableSetOf<String>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { o ->
                    o.optString("id").takeIf { it.isNotEmpty() }?.let(out::add)
                }
            }
        } catch (_: Exception) {}
        return out
    }

    private fun encodeScheduled(prefs: SharedPreferences, ids: Set<String>) {
        val arr = JSONArray()
        for (id in ids) arr.put(JSONObject().put("id", id))
        prefs.edit().putString(KEY_SCHEDULED, arr.toString()).apply()
    }
}
