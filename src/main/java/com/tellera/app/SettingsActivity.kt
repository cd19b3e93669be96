/*
 * Settings screen that shows the home address and app version and lets the user toggle reminder
 * syncing, request the exact-alarm permission, run a one-off sync, clear web data or log out.
 * Reminder state lives in the preferences file named by ReminderSyncWorker, and each action is
 * handed to ReminderSyncWorker, ReminderScheduler or AppState. The exact-alarm button is checked
 * again in onResume, so it hides once the permission is granted in system settings.
 */
package com.tellera.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var switchReminder: Switch
    private lateinit var btnExact: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val prefs = getSharedPreferences(ReminderSyncWorker.PREFS, Context.MODE_PRIVATE)

        findViewById<TextView>(R.id.txtServer).text = WebViewFactory.HOME_URL
        findViewById<TextView>(R.id.txtVersion).text = versionString()

        switchReminder = findViewById(R.id.switchReminder)
        // The stored value is applied before the listener is attached, so opening the screen
        // starts or stops no work; a missing key reads as enabled.
        switchReminder.isChecked = prefs.getBoolean(ReminderSyncWorker.KEY_ENABLED, true)
        switchReminder.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(ReminderSyncWorker.KEY_ENABLED, checked).apply()
            // Enabling starts the periodic worker and also queues a one-off run; disabling stops
            // the worker and cancels scheduled reminders through ReminderScheduler.
            if (checked) {
                ReminderSyncWorker.startPeriodic(this)
                ReminderSyncWorker.enqueueOnce(this)
                toast(getString(R.string.settings_reminder_enable))
            } else {
                ReminderSyncWorker.stop(this)
                ReminderScheduler.cancelAll(this)
                toast(getString(R.string.settings_reminder_enable_desc))
            }
        }

        btnExact = findViewById(R.id.btnExact)
        btnExact.setOnClickListener {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            // The package URI opens this app's entry in the system exact-alarm screen;
            // startActivity throws if no activity handles the intent, and the catch shows a toast
            // instead.
            intent.data = Uri.parse("package:$packageName")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                toast(getString(R.string.settings_exact_granted))
            }
        }

        findViewById<Button>(R.id.btnSync).setOnClickListener {
            ReminderSyncWorker.enqueueOnce(this)
            toast(getString(R.string.settings_syncing))
        }

        findViewById<View>(R.id.rowClearCache).setOnClickListener {
            AppState.clearWebData(this)
            AppState.needReload = true
            toast(getString(R.string.settings_cleared))
        }

        findViewById<View>(R.id.rowLogout).setOnClickListener {
            AppState.logout(this)
            AppState.needReload = true
            ReminderScheduler.cancelAll(this)
            toast(getString(R.string.settings_logged_out))
        }
    }

    override fun onResume() {
        super.onResume()
        refreshExactButton()
    }

    private fun refreshExactButton() {
        // For example, on API 30 need is false and the button is gone; on API 31 without the grant
        // it is visible.
        val need = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canScheduleExactAlarms()
        btnExact.visibility = if (need) View.VISIBLE else View.GONE
    }

    private fun canScheduleExactAlarms(): Boolean {
        // Before Android 12 exact alarms need no grant, and returning early keeps the API 31
        // method from being called on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }

    private fun versionString(): String {
        return try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28, and older systems use the deprecated int field,
            // giving text such as "1.2.3 (45)"; if the lookup throws, the fixed fallback is shown.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            "${pi.versionName} ($code)"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
