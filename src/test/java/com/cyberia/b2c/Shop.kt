package com.cyberia.b2c

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

/** MainActivity as Android starts it, and the page's side of its bridge. */
object Shop {
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun start(): MainActivity = launch().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val MainActivity.control get() = shadowOf(webView).getJavascriptInterface("__gzAndroid") as GzWebViewControl

    /** The handlers that MainActivity registered, by name. */
    val MainActivity.handlers get() = ReflectionHelpers.getField<Map<String, GzNativeHandler>>(control, "handlers")

    /** What the page sends through window.__gzAndroid.postMessage, and the scripts evaluated in reply. */
    fun MainActivity.post(json: String): List<String> {
        control.postMessage(json)
        return webView!!.evaluated()
    }

    /** Scripts the WebView evaluates while the main looper runs what is due, in order. */
    fun WebView.evaluated(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val scripts = mutableListOf<String>()
        while (!looper.isIdle) {
            evaluateJavascript("", null) // a mark, so that a script evaluated twice shows twice
            looper.runOneTask()
            shadowOf(this).lastEvaluatedJavascript.takeIf { it != "" }?.let { scripts += it }
        }
        return scripts
    }

    /** [callbackId, error, result] of a gzNative.__nativeCall reply. */
    fun reply(script: String) = JSONArray("[" + script.removePrefix("gzNative.__nativeCall(").removeSuffix(")") + "]")

    /** A control as another caller of the library makes one: no handlers but its own; the delegate notes what it is asked. */
    fun control(activity: Activity, asked: MutableList<String> = mutableListOf(), introImages: Array<Int>? = null) =
            GzWebViewControl(activity, WebView(activity), Proxy.newProxyInstance(javaClass.classLoader,
                    arrayOf(GzWebViewControl.GzWebViewControlDelegate::class.java)) { _, method, _ ->
                asked += method.name
                if (method.name == "queryIntroImages") introImages else null
            } as GzWebViewControl.GzWebViewControlDelegate)
}
