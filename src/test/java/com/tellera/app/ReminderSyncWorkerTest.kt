/*
 * Runs ReminderSyncWorker through the test WorkManager against StubServer, which answers from a
 * JSON file mapping a session name to its reminder list. One stub serves the whole class, and each
 * test rewrites the file to change the answers. sync() sets the cookie, queues a one-off sync and
 * waits with awaitSync, which returns once the job finishes or is queued again for a retry.
 * Results are then read as id-to-time maps from the shadow AlarmManager.
 */
package com.tellera.app

import android.app.AlarmManager
import android.content.Context
import android.webkit.CookieManager
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 通过 WorkManager 跑同步，对面是 stubs/ 里的替身服务器 */
@RunWith(RobolectricTestRunner::class)
class ReminderSyncWorkerTest {
    companion object {
        /**
         * Shared by the stub and the tests, so rewriting it changes the server's answers without a
         * restart.
         */
        private val data = File("target/stub-data.json")
        private var stub: StubServer? = null

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // An empty object knows no session.
            data.writeText("{}")
            stub = StubServer(data)
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            stub?.close()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun reminder(id: String, fireAt: String) = JSONObject().put("id", id).put("title", id).put("fireAt", fireAt)

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .associate { shadowOf(it.operation).savedIntent.getStringExtra("id") to it.triggerAtMs }

    private fun sync(cookie: String?): WorkInfo {
        // null leaves the cookie store as it is.
        cookie?.let { CookieManager.getInstance().setCookie("https://app.example", it) }
        ReminderSyncWorker.enqueueOnce(app)
        return awaitSync(app)
    }

    @Test
    fun syncSchedulesSessionRemindersFromInstantsAndLocalTimes() {
        // Truncated to seconds, since the local format written below has no fraction and the
        // expected millis must match.
        val local = LocalDateTime.now().plusDays(2).truncatedTo(ChronoUnit.SECONDS)
        // Only the instant with a zone and the zone-less local time are valid; the past time, the
        // empty id, the missing fireAt and the unparseable fireAt must all be skipped.
        val list = JSONArray()
            .put(reminder("instant", Instant.ofEpochMilli(now + 3_600_000).toString()))
            .put(reminder("local", local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))))
            .put(reminder("past", Instant.ofEpochMilli(now - 60_000).toString()))
            .put(reminder("", Instant.ofEpochMilli(now + 60_000).toString()))
            .put(JSONObject().put("id", "no-time"))
            .put(reminder("bad-time", "明天早上"))
        data.writeText(JSONObject().put("alice", list).toString())
        assertEquals(WorkInfo.State.SUCCEEDED, sync("session=alice").state)
        val expected = mapOf(
            "instant" to now + 3_600_000,
            "local" to local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        )
        // Map equality also proves that nothing else was scheduled.
        assertEquals(expected, alarms())
    }

    @Test
    fun noCookieOrDisabledRemindersFetchNothing() {
        data.writeText(JSONObject().put("alice", JSONArray().put(reminder("r", Instant.ofEpochMilli(now + 60_000).toString()))).toString())
        assertEquals(WorkInfo.State.SUCCEEDED, sync(null).state)
        // With reminders switched off, a sync that has a valid session still succeeds without
        // scheduling anything.
        app.getSharedPreferences("reminder_state", Context.MODE_PRIVATE).edit().putBoolean("reminders_enabled", false).commit()
        assertEquals(WorkInfo.State.SUCCEEDED, sync("session=alice").state)
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun refusalsEndTheSyncServerErrorsAndNoServerRetry() {
        data.writeText("""{"alice": [], "banned": false}""")
        // 401 未知会话、403 其他 4xx：成功结束，不重试
        for (cookie in listOf("session=nobody", "session=banned")) {
            // A refused request ends the work as SUCCEEDED, with no retry.
            val info = sync(cookie)
            assertEquals(cookie, WorkInfo.State.SUCCEEDED, info.state)
        }
        // 500：数据文件读不到
        data.delete()
        // ENQUEUED after a run means WorkManager will retry, which is the case awaitSync returns
        // on.
        assertEquals(WorkInfo.State.ENQUEUED, sync("session=alice").state)
        // With the stub stopped the connection fails, and that too must lead to a retry.
        stopStub()
        try {
            assertEquals(WorkInfo.State.ENQUEUED, sync("session=alice").state)
        } finally {
            // Restarted in finally so later tests in the class still find a server.
            startStub()
        }
    }
}
