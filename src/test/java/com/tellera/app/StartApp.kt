package com.tellera.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Start command: Robolectric stands in for Android, the host, and this class does only the host's
 * part: it creates the startup provider as Android does at process start, launches MainActivity,
 * runs the main looper until the launch's one-off sync has run, and prints what the app shows.
 * stubs/reminder_server.py stands in for app.example. Surefire does not pick this class up by
 * itself; the README gives the command: -Duri=tellera://… for a link, -Durl=… for a notification
 * tap, -Dcookie=session=… for a logged-in WebView, -Ddata=… for another stub data file.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val data = System.getProperty("data")?.let(::File) ?: File("target/sample-data.json").also {
            ProcessBuilder("bash", "stubs/sample-data.sh").redirectOutput(it).start().waitFor()
        }
        StubServer(data).use {
            // 网页登录留下的会话 Cookie
            System.getProperty("cookie")?.let { CookieManager.getInstance().setCookie("https://app.example", it) }
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.tellera.app.androidx-startup")
            val uri = System.getProperty("uri")
            val intent = if (uri != null) Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            System.getProperty("url")?.let { intent.putExtra("url", it) }
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

            val sync = awaitSync(app)
            println("== ${main.javaClass.simpleName}")
            val web = (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView
            println("loaded: ${shadowOf(web).lastLoadedUrl}")
            while (true) {
                val started = shadowOf(main).nextStartedActivity ?: break
                println("started: ${started.component?.className ?: started.action} ${started.data ?: ""}")
                if (started.component?.className == SettingsActivity::class.java.name) {
                    val settings = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
                    printTexts(settings.findViewById(android.R.id.content))
                }
            }
            println("sync: ${sync.state} after ${sync.runAttemptCount} run(s)")
            StubServer.LOG.forEachLine { println("server: $it") }
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (alarm in shadowOf(am).scheduledAlarms) {
                val extras = shadowOf(alarm.operation).savedIntent
                println("alarm: ${Instant.ofEpochMilli(alarm.triggerAtTime)} ${extras.getStringExtra("title")}")
            }
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView) {
            val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
            println("  ${view.resources.getResourceEntryName(view.id)}: ${view.text}$shown")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

/** 转主线程消息循环，直到一次性同步结束或等待重试 */
fun awaitSync(context: Context): WorkInfo {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val info = WorkManager.getInstance(context).getWorkInfosForUniqueWork("reminder-sync-once").get().firstOrNull()
        if (info != null && (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info
        Thread.sleep(20)
    }
    throw AssertionError("reminder sync did not end")
}
