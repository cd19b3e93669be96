/*
 * Tests how ReminderScheduler turns reminders into alarms on the shadow AlarmManager and how it
 * cancels them. alarms() keys each scheduled alarm by the id extra of its PendingIntent, so sets
 * of ids can be compared. Ids are stored in the reminder_state preferences, which is how later
 * calls find stale alarms to cancel.
 */
package com.tellera.app

import android.app.AlarmManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Fixed once per test so expected trigger times match exactly.
     */
    private val now = System.currentTimeMillis()
    private val day = 24 * 3_600_000L

    private fun item(id: String, at: Long) = ReminderScheduler.Item(id, id, "", at, id, "https://app.example/r.html")

    private fun alarms() = am.scheduledAlarms.associateBy { shadowOf(it.operation).savedIntent.getStringExtra("id") }

    @Test
    fun schedulesOnlyWithinFourteenDaysCancelsStaleAndAll() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Past (one second ago) is skipped, one hour and seven days ahead are scheduled, and
        // fifteen days ahead lies past the fourteen-day limit and is skipped.
        ReminderScheduler.schedule(app, listOf(item("past", now - 1_000), item("soon", now + 3_600_000), item("week", now + 7 * day), item("far", now + 15 * day)))
        val set = alarms()
        assertEquals(setOf("soon", "week"), set.keys)
        assertEquals(now + 3_600_000, set.getValue("soon").triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, set.getValue("soon").type)
        // With exact alarms allowed, each alarm is an exact RTC_WAKEUP at the reminder's time.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, set.getValue("soon").windowLengthMs)

        // Scheduling a list without soon cancels its alarm, because the stored ids show it was set
        // before.
        ReminderScheduler.schedule(app, listOf(item("week", now + 7 * day)))
        assertEquals(setOf("week"), alarms().keys)
        ReminderScheduler.cancelAll(app)
        assertTrue(am.scheduledAlarms.isEmpty())
    }

    @Test
    fun inexactWithoutExactPermissionAndSurvivesCorruptStoredIds() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val prefs = app.getSharedPreferences("reminder_state", Context.MODE_PRIVATE)
        // Stored ids are malformed JSON; schedule must still succeed and write fresh ids.
        prefs.edit().putString("scheduled_ids", "[{\"id\":").commit()
        ReminderScheduler.schedule(app, listOf(item("x", now + 60_000)))
        // Without exact-alarm permission the alarm is still set, but as an inexact one.
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().getValue("x").windowLengthMs)
        // 存下的 id 让 cancelAll 找得到这个闹钟
        ReminderScheduler.cancelAll(app)
        assertTrue(am.scheduledAlarms.isEmpty())
    }
}
