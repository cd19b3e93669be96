/*
 * Hosts the app's web pages in one full-screen WebView with a floating settings button, and sends
 * shortcuts, deep links and notification taps into it. Every navigation and deep-link target
 * passes through isInternal: https URLs on the app's own host stay in the WebView, and anything
 * else is handed to an external activity. The WebView clients link finished page loads to the
 * reminder sync worker, file chooser requests to the filePicker launcher, and downloads to
 * DownloadManager. onResume and onPause keep isResumed (read by the JavaScript bridge) and the
 * shared isForeground flag (read by the reminder receiver) in step, and they apply any pending
 * reload request from AppState.
 */
package com.tellera.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before any listener, intent handler or lifecycle callback
     * reads it.
     */
    private lateinit var webView: WebView
    // 跟踪 Activity 是否处于 resumed 状态（由 onResume / onPause 维护，供 TelleRaNative 查询）
    @Volatile
    private var isResumed = false

    /**
     * Holds the WebView's pending chooser callback from onShowFileChooser until the picker
     * returns. It is cleared after each answer so a callback never receives a second value.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val uris = if (res.resultCode == Activity.RESULT_OK && res.data != null) {
            // A multi-file pick arrives in clipData, for example two files give an array of two
            // URIs. A single pick arrives in data. A cancelled picker gives null, which the
            // callback treats as a dismissed chooser.
            res.data!!.clipData?.let { clip ->
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            } ?: res.data!!.data?.let { arrayOf(it) }
        } else null
        fileChooserCallback?.onReceiveValue(uris)
        fileChooserCallback = null
    }

    /**
     * Once the user answers the permission dialog, the channels are ensured again, whether or not
     * permission was granted.
     */
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> NotificationHelper.ensureChannels(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this)
        webView = WebViewFactory.create(this)
        // The lambda reads isResumed each time the bridge calls it, so page scripts always see the
        // current lifecycle state.
        webView.addJavascriptInterface(
            TelleraBridge(this, false) { isResumed },
            "TelleRaNative"
        )

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A navigation discards scripts injected into the previous page, so the shim is
                // injected again after every page finishes, and a one-off sync is queued each
                // time.
                view?.let { WebViewFactory.injectShim(it) }
                ReminderSyncWorker.enqueueOnce(this@MainActivity)
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning false for a null request or URL lets the WebView load it normally.
                val url = request?.url?.toString() ?: return false
                if (isInternal(url)) return false
                openExternal(url); return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileChooserCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                filePicker.launch(intent)
                // Returning true commits to answering filePathCallback, which the filePicker
                // result handler does.
                return true
            }
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                // The origin is scheme plus host, so the same host check decides whether the page
                // gets its camera or microphone resources or is denied.
                if (isInternal(request.origin.toString())) request.grant(request.resources)
                else request.deny()
            }
        }
        webView.setDownloadListener { url, ua, disposition, mime, _ ->
            downloadFile(url, ua, disposition, mime)
        }

        webView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.addView(webView)

        // 右上角悬浮设置齿轮
        val gear = ImageButton(this).apply {
            setImageResource(R.drawable.ic_shortcut_gear)
            setBackgroundResource(R.drawable.bg_fab)
            contentDescription = getString(R.string.settings_title)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnClickListener {
                startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
            }
        }
        // With a density of 2.0, 44 dp gives 44 × 2 + 0.5 = 88.5, which truncates to 88 px.
        val size = 44.dp().toInt()
        val gearLp = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.END
            setMargins(0, 12.dp().toInt(), 12.dp().toInt(), 0)
        }
        root.addView(gear, gearLp)

        setContentView(root)

        NotificationHelper.ensureChannels(this)
        requestNotificationPermission()

        // A fresh launch loads the nav page. When the activity is being recreated, the saved
        // history is restored instead, and the nav page loads only if nothing was saved.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(WebViewFactory.HOME_URL)
        }

        // 始终启动后台定时同步
        ReminderSyncWorker.startPeriodic(this)
        // The periodic job covers later syncs, while this one-off request syncs right away on
        // every launch.
        ReminderSyncWorker.enqueueOnce(this)

        // 快捷方式 / 深链接
        handleIntent(intent)
    }

    // dp 转 px（四舍五入偏移 0.5）
    private fun Int.dp(): Float = this * resources.displayMetrics.density + 0.5f

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest shortcut or link.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val data = intent?.data
        // The known tellera hosts map to fixed pages or to settings. Any other host is followed only
        // when it carries a non-blank url query parameter, and that URL still goes through
        // loadTarget.
        if (data != null && data.scheme == "tellera") {
            when (data.host) {
                "reminders" -> webView.loadUrl("https://app.example/reminders.html")
                "assistant" -> webView.loadUrl("https://app.example/assistant.html")
                "games"     -> webView.loadUrl("https://app.example/games/games.html")
                "settings"  -> startActivity(Intent(this, SettingsActivity::class.java))
                else -> data.getQueryParameter("url")?.takeIf { it.isNotBlank() }?.let { loadTarget(it) }
            }
        } else {
            // 通知点击 Intent 里直接携带目标 url
            intent?.getStringExtra("url")?.takeIf { it.isNotBlank() }?.let { loadTarget(it) }
        }
    }

    /**
     * Keeps untrusted deep-link and notification URLs from loading inside the WebView unless they
     * are on the app's host.
     */
    private fun loadTarget(url: String) {
        if (isInternal(url)) webView.loadUrl(url) else openExternal(url)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        isForeground = true
        webView.onResume()
        // The flag is cleared before reloading, so one request causes exactly one reload.
        if (AppState.needReload) {
            AppState.needReload = false
            webView.reload()
        }
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        isForeground = false
        webView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed after the activity, so no later callback should touch it.
        webView.destroy()
    }

    @Deprecated("Use OnBackPressedCallback")
    override fun onBackPressed() {
        // With no history left, the task moves to the background instead of finishing, which keeps
        // the page and its state alive.
        if (webView.canGoBack()) webView.goBack()
        else moveTaskToBack(true)
    }

    /**
     * The scheme compare ignores case and the host is lowercased, so an uppercase host still
     * matches. An http link to the same host returns false.
     */
    private fun isInternal(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return host == "app.example" || host == "www.app.example"
    }

    private fun openExternal(url: String) {
        // Failures such as no activity handling the URL are swallowed, so the click simply does
        // nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    private fun downloadFile(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url))
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            req.setMimeType(mimeType)
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            req.addRequestHeader("User-Agent", userAgent)
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type. Any failure while queuing leaves no download and no message.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType))
            dm.enqueue(req)
        } catch (_: Exception) {}
    }

    private fun requestNotificationPermission() {
        // Only API 33 and above need the runtime grant. Older versions post notifications without
        // asking.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            notifPerm.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /** 由 Activity onResume / onPause 维护，供 ReminderReceiver 判断前台 */
        @Volatile
        var isForeground = false
    }
}
