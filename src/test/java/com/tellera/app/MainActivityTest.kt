/*
 * Robolectric tests that drive MainActivity through its lifecycle and check which page its WebView
 * loads for a plain launch, a shortcut, a deep link or a notification tap. They also check how its
 * web clients answer navigation, file-chooser, permission and download callbacks, and how it
 * reacts to the reload flag SettingsActivity sets. Each test launches a fresh activity, reaches
 * the WebView and gear button by child index under the content view, and reads the results off
 * Robolectric shadows. setUp installs the test WorkManager and grants the notification permission
 * before any launch, so the sync work can be enqueued and notifications can be posted.
 */
package com.tellera.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.work.NetworkType
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so WorkManager is looked up only after setUp has
     * initialized the test instance, not when the test class is constructed.
     */
    private val wm get() = WorkManager.getInstance(app)

    @Before
    fun setUp() {
        // Each test gets its own test WorkManager, so the unique-work lookups below see what this
        // test's launches enqueued.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Granted by default so posting works; the first test denies it again to see the runtime
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so everything onCreate and
     * onResume do has already happened when the controller is returned.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Takes child i of the single root ViewGroup that MainActivity sets as content; every helper
     * here relies on the WebView being child 0 and the gear button child 1.
     */
    private fun view(act: Activity, i: Int) =
        (act.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(i)

    private fun webOf(act: Activity) = view(act, 0) as WebView

    private fun loaded(act: Activity) = shadowOf(webOf(act)).lastLoadedUrl

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun launchLoadsNavPageWithGearChannelsPermissionAndSync() {
        // Denied so that the launch has to ask for it at runtime, which is checked further down.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val act = launch().get()
        assertEquals("https://app.example/nav.html", loaded(act))
        // 启动画面装上后换成 postSplashScreenTheme
        val primary = TypedValue()
        // Passing true makes resolveAttribute follow references, so primary.data holds the final
        // color int that is compared with R.color.teal.
        act.theme.resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true)
        assertEquals(act.getColor(R.color.teal), primary.data)
        val gear = view(act, 1) as ImageButton
        val lp = gear.layoutParams as FrameLayout.LayoutParams
        // 44dp converted to pixels and rounded by adding 0.5 before truncation: at density 2.625
        // that is 115.5 + 0.5, giving 116 px.
        assertEquals((44 * act.resources.displayMetrics.density + 0.5f).toInt(), lp.width)
        assertEquals(Gravity.TOP or Gravity.END, lp.gravity)
        // createdFromResId proves the button's drawable was inflated from ic_shortcut_gear and not
        // from some other icon.
        assertEquals(R.drawable.ic_shortcut_gear, shadowOf(gear.drawable).createdFromResId)
        gear.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        val nm = act.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_ALERTS))
        assertNotNull(nm.getNotificationChannel(NotificationHelper.CHANNEL_KEEPALIVE))
        assertTrue(shadowOf(act).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        // single() fails unless exactly one periodic job exists under this name; it must repeat
        // every 30 minutes and need a connected network.
        val periodic = wm.getWorkInfosForUniqueWork("reminder-sync").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)
        // A launch also queues one one-off sync alongside the periodic one.
        assertEquals(1, wm.getWorkInfosForUniqueWork("reminder-sync-once").get().size)

        // 旋转等配置变更重建后仍显示原来的页面
        val ctl = launch()
        // The page is only pushed into the shadow history, never loaded, so the check after
        // recreate() passes only if the new activity takes the page from saved state instead of
        // opening nav.html again.
        shadowOf(webOf(ctl.get())).pushEntryToHistory("https://app.example/reminders.html")
        assertEquals("https://app.example/reminders.html", loaded(ctl.recreate().get()))
    }

    @Test
    fun shortcutsAndDeepLinksOpenTheirPages() {
        // Deep-link URI to expected target: an https value must be loaded in the WebView, anything
        // else is the class name of an activity that must be started (the branch on the https
        // prefix in the loop).
        val pages = mapOf(
            "tellera://assistant" to "https://app.example/assistant.html",
            "tellera://reminders" to "https://app.example/reminders.html",
            "tellera://games" to "https://app.example/games/games.html",
            "tellera://settings" to SettingsActivity::class.java.name
        )
        val ns = "http://schemas.android.com/apk/res/android"
        // shortcuts.xml is parsed with the android namespace, and an explicit Intent is built from
        // each intent element the way the launcher would.
        val xml = app.resources.getXml(R.xml.shortcuts)
        val shortcuts = mutableListOf<Intent>()
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType == XmlPullParser.START_TAG && xml.name == "intent") {
                shortcuts += Intent(xml.getAttributeValue(ns, "action"), Uri.parse(xml.getAttributeValue(ns, "data")))
                    .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"))
            }
        }
        // The shortcut URIs must equal the map's keys exactly, so adding a shortcut without a line
        // in pages (or the reverse) fails here.
        assertEquals(pages.keys, shortcuts.map { it.dataString }.toSet())
        for (shortcut in shortcuts) {
            // Every shortcut must target MainActivity; settings is reached through it, not
            // directly.
            assertEquals(MainActivity::class.java.name, shortcut.component!!.className)
            val act = launch(shortcut).get()
            val page = pages.getValue(shortcut.dataString!!)
            if (page.startsWith("https")) assertEquals(page, loaded(act))
            else assertEquals(page, shadowOf(act).nextStartedActivity.component!!.className)
        }

        // 之后的链接经 onNewIntent 到达正在运行的 Activity
        val ctl = launch()
        // Later links arrive through newIntent on the running activity, so the page checks below
        // read the same WebView.
        val act = ctl.get()
        ctl.newIntent(link("tellera://open?url=https%3A%2F%2Fapp.example%2Fx.html"))
        assertEquals("https://app.example/x.html", loaded(act))
        // A decoded URL on another host is not loaded but handed out as ACTION_VIEW with the exact
        // URL.
        ctl.newIntent(link("tellera://open?url=https%3A%2F%2Fother.example%2Fy"))
        val out = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, out.action)
        assertEquals("https://other.example/y", out.dataString)
        // A url of just a space is ignored: the WebView stays on x.html and no activity is
        // started.
        ctl.newIntent(link("tellera://open?url=%20"))
        assertEquals("https://app.example/x.html", loaded(act))
        assertNull(shadowOf(act).nextStartedActivity)
        // A plain shortcut URI also works through onNewIntent, not only at launch.
        ctl.newIntent(link("tellera://games"))
        assertEquals("https://app.example/games/games.html", loaded(act))
    }

    @Test
    fun notificationTapLoadsOwnHostUrlAndSendsOthersOut() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        NotificationHelper.post(app, "", "", "tap-in", "https://app.example/r.html")
        NotificationHelper.post(app, "", "", "tap-out", "https://other.example/r.html")
        // Notifications are looked up by tag with tag.hashCode() as id; the saved Intent of the
        // tap PendingIntent is used as MainActivity's launch intent.
        fun tap(tag: String) = shadowOf(nm.getNotification(tag, tag.hashCode()).contentIntent).savedIntent
        assertEquals("https://app.example/r.html", loaded(launch(tap("tap-in")).get()))
        val act = launch(tap("tap-out")).get()
        // A tap whose URL is on another host leaves the WebView on nav.html and passes the URL on
        // to another activity.
        assertEquals("https://app.example/nav.html", loaded(act))
        assertEquals("https://other.example/r.html", shadowOf(act).nextStartedActivity.dataString)
    }

    /**
     * A minimal main-frame GET with a user gesture; only these fields can be read by
     * shouldOverrideUrlLoading here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun navigationStaysOnlyOnAppHostOverHttps() {
        val act = launch().get()
        val web = webOf(act)
        val client = shadowOf(web).webViewClient
        // false means the WebView loads the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example/a.html")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("HTTPS://WWW.App.Example/b")))
        // Plain http, any other subdomain and non-web schemes are all refused with true and sent
        // out as ACTION_VIEW carrying the unchanged URL.
        for (url in listOf("http://app.example/c", "https://evil.app.example/", "mailto:a@app.example")) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url)))
            val out = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action)
            assertEquals(url, out.dataString)
        }
    }

    @Test
    fun fileChooserAnswersOnePickSeveralOrCancel() {
        val act = launch().get()
        val web = webOf(act)
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val several = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        // Three results: one data Uri gives [a], ClipData with two items gives [a, b], and a
        // cancel with null data gives null.
        val picks = listOf(Intent().setData(a) to listOf(a), Intent().apply { clipData = several } to listOf(a, b), null to null)
        for ((data, expected) in picks) {
            // Starts as an empty list, not null, so the cancel case proves the callback really was
            // invoked with null.
            var answer: List<Uri>? = emptyList()
            // Returning true means the activity keeps the callback and must answer it later; the
            // chooser params are passed as null.
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answer = it?.toList() }, null))
            val chooser = shadowOf(act).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            // receiveResult routes the result back to the activity's handler for the chooser
            // request it started.
            shadowOf(act).receiveResult(chooser, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            assertEquals(expected, answer)
        }
    }

    @Test
    fun cameraAndMicrophoneGrantedToAppOriginOnly() {
        val web = webOf(launch().get())
        // The same camera and microphone request is granted for the app origin and denied for any
        // other; if neither grant nor deny were called, answer would stay null and fail.
        for ((origin, granted) in listOf("https://app.example/" to true, "https://other.example/" to false)) {
            var answer: Boolean? = null
            shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = true }
                override fun deny() { answer = false }
            })
            assertEquals(granted, answer)
        }
    }

    @Test
    fun downloadGoesToDownloadsWithGuessedName() {
        val web = webOf(launch().get())
        // Arguments are URL, user agent, Content-Disposition, MIME type and length; the URL path
        // ends in get, so the name report.pdf can only come from the Content-Disposition header.
        shadowOf(web).downloadListener.onDownloadStart(
            "https://app.example/files/get?id=7", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val req = shadowOf(dm.getRequest(0))
        assertEquals("https://app.example/files/get?id=7", req.uri.toString())
        // The request must go to the public Download directory under the guessed name.
        assertTrue(req.destination.toString(), req.destination.toString().endsWith("/Download/report.pdf"))
    }

    @Test
    fun pageNotificationsOnlyWhileNotResumedAndPageFinishQueuesSync() {
        val ctl = launch()
        val web = webOf(ctl.get())
        // The one-off job ids are recorded first, so a changed list after page finish shows that a
        // new sync was queued.
        val before = wm.getWorkInfosForUniqueWork("reminder-sync-once").get().map { it.id }
        shadowOf(web).webViewClient.onPageFinished(web, "https://app.example/nav.html")
        // Every finished page gets SHIM_JS evaluated in it.
        assertEquals(WebViewFactory.SHIM_JS, shadowOf(web).lastEvaluatedJavascript)
        assertNotEquals(before, wm.getWorkInfosForUniqueWork("reminder-sync-once").get().map { it.id })

        // The page-side bridge object, fetched by the name under which it is registered on the
        // WebView.
        val bridge = shadowOf(web).getJavascriptInterface("TelleRaNative") as TelleraBridge
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // While the activity is resumed a page notification is dropped, so none is shown.
        bridge.notify("新消息", "你好", "page")
        assertEquals(0, nm.size())
        // After pause the same call posts on the alerts channel, with tag page and id
        // "page".hashCode().
        ctl.pause()
        bridge.notify("新消息", "你好", "page")
        assertEquals(NotificationHelper.CHANNEL_ALERTS, nm.getNotification("page", "page".hashCode()).channelId)
    }

    @Test
    fun clearCacheKeepsLoginLogoutEndsItAndEachReloadsOnce() {
        val main = launch()
        val web = webOf(main.get())
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://app.example", "session=alice")
        // One hour ahead, so a real alarm is scheduled and its absence after logout means
        // something.
        val at = System.currentTimeMillis() + 3_600_000
        ReminderScheduler.schedule(app, listOf(ReminderScheduler.Item("r", "", "", at, "r", "https://app.example/")))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<View>(R.id.rowClearCache).performClick()
        assertEquals(app.getString(R.string.settings_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals("session=alice", cookies.getCookie("https://app.example"))
        // Two resume cycles but only one reload: onResume clears AppState.needReload after acting
        // on it.
        main.pause().resume().pause().resume()
        assertEquals(1, shadowOf(web).reloadInvocations)

        settings.findViewById<View>(R.id.rowLogout).performClick()
        assertEquals(app.getString(R.string.settings_logged_out), ShadowToast.getTextOfLatestToast())
        // Logout removes every cookie, so the session is gone.
        assertNull(cookies.getCookie("https://app.example"))
        assertTrue(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty())
        main.pause().resume().pause().resume()
        // reloadInvocations is cumulative, so 2 means logout caused exactly one more reload.
        assertEquals(2, shadowOf(web).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryElseMovesTaskBack() {
        val act = launch().get()
        val web = shadowOf(webOf(act))
        // With history to go back to, back steps back in the WebView and the task stays in front.
        web.setCanGoBack(true)
        @Suppress("DEPRECATION") act.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(shadowOf(act).isTaskMovedToBack)
        // With no history, back moves the whole task to the background instead of finishing the
        // activity.
        web.setCanGoBack(false)
        @Suppress("DEPRECATION") act.onBackPressed()
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }
}
