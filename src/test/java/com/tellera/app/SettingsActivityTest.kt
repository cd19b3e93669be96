/*
 * Tests for SettingsActivity: the texts it shows, the reminder switch, the exact-alarm button and
 * the sync-now button. Effects are read from the reminder_state preferences, the unique work
 * states in the test WorkManager, the shadow AlarmManager and the last toast. The exact-alarm
 * button is checked again after a pause and resume, so its visibility follows the current
 * permission.
 */
package com.tellera.app

import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * One state per job under the unique name; the list may hold more than one entry.
     */
    private fun states(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun showsServerAndVersionAndSwitchTurnsRemindersOffAndOn() {
        val act = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("https://app.example/nav.html", act.findViewById<TextView>(R.id.txtServer).text.toString())
        assertEquals("1.0.0 (1)", act.findViewById<TextView>(R.id.txtVersion).text.toString())

        // A periodic job and an alarm are set up first, so switching off has something to cancel.
        ReminderSyncWorker.startPeriodic(app)
        val at = System.currentTimeMillis() + 3_600_000
        ReminderScheduler.schedule(app, listOf(ReminderScheduler.Item("r", "", "", at, "r", "https://app.example/")))
        val prefs = app.getSharedPreferences("reminder_state", Context.MODE_PRIVATE)
        val switch = act.findViewById<Switch>(R.id.switchReminder)
        assertTrue(switch.isChecked)
        // Switching off stores false, cancels the periodic job and removes all alarms.
        switch.performClick()
        assertFalse(prefs.getBoolean("reminders_enabled", true))
        assertEquals(listOf(WorkInfo.State.CANCELLED), states("reminder-sync"))
        assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertEquals(app.getString(R.string.settings_reminder_enable_desc), toast())

        switch.performClick()
        assertTrue(prefs.getBoolean("reminders_enabled", false))
        // Checked by membership, since the cancelled job can still be listed beside the new one.
        assertTrue(WorkInfo.State.ENQUEUED in states("reminder-sync"))
        // Switching on also queues one immediate sync.
        assertEquals(1, states("reminder-sync-once").size)
        assertEquals(app.getString(R.string.settings_reminder_enable), toast())
    }

    @Test
    fun exactAlarmButtonOnlyWhileNotAllowedAndSyncNowQueuesSync() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val exact = ctl.get().findViewById<Button>(R.id.btnExact)
        // Shown only while exact alarms are not allowed.
        assertEquals(View.VISIBLE, exact.visibility)
        exact.performClick()
        val screen = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, screen.action)
        // Opens the system screen for this package.
        assertEquals("package:com.tellera.app", screen.dataString)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Permission granted, and on resume the button is hidden.
        ctl.pause().resume()
        assertEquals(View.GONE, exact.visibility)

        // Sync now queues one one-off sync and tells the user with a toast.
        ctl.get().findViewById<Button>(R.id.btnSync).performClick()
        assertEquals(1, states("reminder-sync-once").size)
        assertEquals(app.getString(R.string.settings_syncing), toast())
    }
}
