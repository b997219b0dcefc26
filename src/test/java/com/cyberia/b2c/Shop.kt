package com.cyberia.b2c

import android.os.Looper
import android.webkit.WebView
import com.cyberia.appcommon.GzWebViewControl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android starts it, and the page's side of its bridge. */
object Shop {
    fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val MainActivity.control get() = shadowOf(webView).getJavascriptInterface("__gzAndroid") as GzWebViewControl

    /** What the page sends through window.__gzAndroid.postMessage, and the scripts evaluated in reply. */
    fun MainActivity.post(json: String): List<String> {
        control.postMessage(json)
        return webView!!.evaluated()
    }

    /** Scripts the WebView evaluates while the main looper runs what is due, in order. */
    fun WebView.evaluated(): List<String> {
        val shadow = shadowOf(this)
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        var last = shadow.lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            shadow.lastEvaluatedJavascript?.takeIf { it != last }?.let { scripts += it; last = it }
        }
        return scripts
    }
}
