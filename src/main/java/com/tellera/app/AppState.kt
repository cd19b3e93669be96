package com.tellera.app

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

/**
 * Process-wide state that SettingsActivity hands to MainActivity: a pending reload request, and
 * the two ways of clearing what the WebView keeps.
 */
object AppState {
    /** 由 SettingsActivity 置位，MainActivity.onResume 读取后清除 */
    @Volatile
    var needReload = false

    /** 清除 WebView 的 HTTP 缓存和网页存储，保留 Cookie（登录状态） */
    fun clearWebData(ctx: Context) {
        // The HTTP cache is shared by all WebViews of the app, so a temporary one can clear it.
        WebView(ctx).apply { clearCache(true); destroy() }
        WebStorage.getInstance().deleteAllData()
    }

    /** 删除 WebView 的全部 Cookie，会话随之失效，ReminderSyncWorker 也不再同步 */
    fun logout(ctx: Context) {
        CookieManager.getInstance().apply {
            removeAllCookies(null)
            flush()
        }
    }
}
