/*
 * Exposes a notify method to page JavaScript that posts a native notification through
 * NotificationHelper, but skips it while isForeground returns true unless alwaysAlert is set.
 */
package com.tellera.app

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * JS 桥：让页面可以直接调起原生通知。
 */
class TelleraBridge(
    private val context: Context,
    private val alwaysAlert: Boolean,
    private val isForeground: () -> Boolean
) {

    @JavascriptInterface
    fun notify(title: String, body: String, tag: String) {
        // 前台时不弹系统通知，除非 alwaysAlert
        if (!alwaysAlert && isForeground()) return
        NotificationHelper.post(context, title, body, tag)
    }
}
