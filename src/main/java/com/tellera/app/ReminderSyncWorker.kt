/*
 * Periodically pulls the reminder list from the server with the WebView's session cookie and hands
 * it to ReminderScheduler, which replaces the alarm set. The companion starts or stops a unique
 * periodic job and can queue a separate one-off run. doWork exits early when reminders are
 * disabled or no cookie exists, then fetches, parses and schedules. Fetch failures are sorted by
 * exception message: 401 and other 4xx responses end the run as success, other failures ask
 * WorkManager to retry.
 */
package com.tellera.app

import android.content.Context
import android.webkit.CookieManager

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Syncs reminders from the server every 30 minutes and schedules local alarms.
 * Sends the WebView's session cookie with the request. Keeps a periodic
 * WorkManager job alive and also exposes [enqueueOnce] for a one-off sync.
 */
class ReminderSyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object {
        const val KEY_ENABLED = "reminders_enabled"
        /**
         * Same preferences file that ReminderScheduler uses for its scheduled ID list, so the
         * enabled flag sits beside that data.
         */
        const val PREFS = "reminder_state"
        const val WORK_NAME = "reminder-sync"

        fun startPeriodic(context: Context) {
            val req = PeriodicWorkRequest.Builder(ReminderSyncWorker::class.java, 30, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE keeps an existing job with this name and updates its request, so calling this
            // on every launch neither duplicates the job nor resets it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        fun stop(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        fun enqueueOnce(context: Context) {
            val req = OneTimeWorkRequest.Builder(ReminderSyncWorker::class.java).build()
            // The one-off run has its own unique name, so it never replaces the periodic job;
            // REPLACE cancels a pending or running one-off before queuing the new one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "$WORK_NAME-once", ExistingWorkPolicy.REPLACE, req
            )
        }
    }

    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing flag counts as enabled; when disabled, returning success leaves existing
        // alarms untouched.
        if (!prefs.getBoolean(KEY_ENABLED, true)) return Result.success()

        // CookieManager is read on the main thread
        val cookie = withContext(Dispatchers.Main) {
            // An exception or a null cookie both become an empty string, which the next check
            // treats as signed out.
            try { CookieManager.getInstance().getCookie(WebViewFactory.HOME_URL) ?: "" } catch (_: Exception) { "" }
        }
        // Without a session, the run ends as success rather than retry, so WorkManager does not
        // back off and rerun it.
        if (cookie.isBlank()) return Result.success()

        val remote = try {
            fetchReminders(cookie)
        } catch (e: Exception) {
            // Don't retry on non-retryable errors (401 / 4xx).
            return if (isRetryable(e)) Result.retry() else Result.success()
        }

        // A successful fetch with an empty list still reaches schedule, which then cancels every
        // previously scheduled alarm.
        ReminderScheduler.schedule(appCtx, remote)
        return Result.success()
    }

    private fun fetchReminders(cookie: String): List<ReminderScheduler.Item> {
        val conn = URL(WebViewFactory.REMINDER_API).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Cookie", cookie)
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            // The message texts here are what isRetryable matches on, so changing them changes
            // retry behaviour.
            if (code == 401) throw IOException("unauthorized")
            if (code != 200) throw IOException("http-$code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(text)
            // A response without ok: true is treated as no reminders rather than an error, so it
            // clears alarms instead of retrying.
            if (!root.optBoolean("ok", false)) return emptyList()
            val arr: JSONArray = root.optJSONArray("reminders") ?: return emptyList()
            val items = ArrayList<ReminderScheduler.Item>(arr.length())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val id = obj.optString("id", "")
                val fireAt = obj.optString("fireAt", "")
                // Entries lacking an id or fireAt, or whose fireAt fails to parse, are dropped
                // silently; the others keep their server order.
                if (id.isEmpty() || fireAt.isEmpty()) continue
                val ts = parseIso(fireAt) ?: continue
                items.add(
                    ReminderScheduler.Item(
                        id = id,
                        title = obj.optString("title", "提醒"),
                        body = obj.optString("body", ""),
                        fireAtMs = ts,
                        tag = obj.optString("tag", id),
                        url = obj.optString("url", WebViewFactory.NOTIFY_PAGE)
                    )
                )
            }
            return items
        } finally {
            conn.disconnect()
        }
    }

    private fun isRetryable(e: Exception): Boolean {
        val m = e.message ?: ""
        // Only "unauthorized" and "http-4xx" stop retries, e.g. http-404 ends as success while
        // http-503 or a timeout returns retry.
        return !m.startsWith("unauthorized") && !m.startsWith("http-4")
    }

    private fun parseIso(s: String): Long? {
        return try {
            // Accepts strings with an explicit offset or Z, converting them to epoch milliseconds.
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: Exception) {
            // Fall back to a local timestamp without zone
            try {
                // Strings without an offset are read in the device's default time zone.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s)?.time
            } catch (_: Exception) {
                null
            }
        }
    }
}
