package com.tellera.app

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * 统一配置嵌入的 WebView：JS、DOM 存储、媒体、混合内容、缩放与 Cookie。
 */
object WebViewFactory {

    /** 首页入口 */
    const val HOME_URL = "https://app.example/nav.html"

    /** 通知设置页 */
    const val NOTIFY_PAGE = "https://app.example/assistant.html"

    /** 后端提醒接口地址 */
    const val REMINDER_API = "https://app.example/api/app/reminders"

    /** 桥接脚本：把 Web Notification API 转到原生通知 */
    const val SHIM_JS = """
        (function () {
          if (window.__xb_shim__) return;
          window.__xb_shim__ = true;
          var B = window.TelleRaNative || window.telleraNative;
          if (!B) return;
          function notify(title, opts) {
            try {
              var tag = "";
              if (opts && opts.tag) tag = String(opts.tag);
              else if (opts && opts.data && opts.data.url) tag = String(opts.data.url);
              B.notify(String(title || "向标"), String((opts && opts.body) || ""), tag);
            } catch (e) {}
          }
          if (!("Notification" in window)) {
            window.Notification = function (title, opts) { notify(title, opts); };
            window.Notification.permission = "granted";
            window.Notification.requestPermission = function () { return Promise.resolve("granted"); };
          }
        })();
    """

    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context): WebView {
        return WebView(context).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                // HTTPS pages cannot load HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                // With loadWithOverviewMode this honors the page's viewport tag and starts zoomed
                // out to fit the width.
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = true
                displayZoomControls = false
                javaScriptCanOpenWindowsAutomatically = true
                allowFileAccess = false
            }
            // Third-party cookies are accepted for this WebView instance.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        }
    }

    /** 给页面安装通知桥接 shim */
    fun injectShim(webView: WebView) {
        try {
            // The script sets its guard flag before looking up the bridge, so later injections
            // into the same page do nothing even if the bridge was missing the first time;
            // exceptions from evaluateJavascript are swallowed.
            webView.evaluateJavascript(SHIM_JS, null)
        } catch (_: Exception) {
        }
    }
}
