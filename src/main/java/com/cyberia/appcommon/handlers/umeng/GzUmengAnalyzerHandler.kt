/*
 * Reports WebView page views and custom events to Umeng analytics. Automatic activity duration
 * tracking is turned off so that pages are tracked by hand. The activity's onResume and onPause
 * are forwarded to MobclickAgent for session timing. lastName holds the page that is currently
 * open, pairing each onPageStart with one onPageEnd.
 */
package com.cyberia.appcommon.handlers.umeng

import android.app.Activity
import android.webkit.WebView

import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.registerLifeCycleHandler
import com.cyberia.appcommon.handlers.CallbackFun
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.umeng.analytics.MobclickAgent

import org.json.JSONObject

class GzUmengAnalyzerHandler(val activity: Activity) : GzNativeHandler,
    GzActivityLifeCycleDelegatorHandler {
    var lastName: String? = null

    init {
        MobclickAgent.openActivityDurationTrack(false)
        activity.registerLifeCycleHandler(this)
    }

    override fun onCreate(activity: Activity) {

    }

    override fun onStart(activity: Activity) {

    }

    override fun onRestart(activity: Activity) {

    }

    override fun onPause(activity: Activity) {
        MobclickAgent.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        MobclickAgent.onResume(activity)
    }

    override fun onStop(activity: Activity) {

    }

    override fun onDestroy(activity: Activity) {

    }

    override fun handle(view: WebView, name: String, callback: CallbackFun, param: JSONObject?) {
        // pageName is null only when param is null. A missing "name" key gives an empty string,
        // which is then used as a page name.
        val pageName = param?.optString("name")
        when (name) {
            "logEnterPage" -> {
                if (pageName != null) {
                    // Entering a new page first ends the previous one, so at most one page is
                    // open. Entering "a" and then "b" records "a" ending before "b" starts.
                    if (this.lastName != null) {
                        MobclickAgent.onPageEnd(this.lastName)
                        this.lastName = null
                    }
                    MobclickAgent.onPageStart(pageName)
                    this.lastName = pageName
                }
            }
            "logExitPage" -> {
                // An exit for any page other than the open one is ignored, so a late exit cannot
                // end the wrong page.
                if (pageName != null && this.lastName == pageName) {
                    MobclickAgent.onPageEnd(pageName)
                    this.lastName = null
                }
            }
            "logEvent" -> {
                // With the null fallback, a missing eventId skips logging entirely.
                val eventName = param?.optString("eventId", null)
                if (eventName != null && !eventName.isBlank()) {
                    val counter = param?.optInt("counter", 0) ?: 0
                    val argsJson = param?.optJSONObject("param")
                    val args: MutableMap<String, String> = mutableMapOf()
                    // Every attribute value is converted to a string, so {"level":3} becomes level
                    // -> "3".
                    argsJson?.keys()?.forEach { k ->
                        val v = argsJson.opt(k)
                        if (v != null) {
                            args[k] = v.toString()
                        }
                    }
                    // A positive counter sends a numeric value together with the attributes.
                    // Otherwise the attribute-map form is used only when there are attributes.
                    if (counter > 0) {
                        MobclickAgent.onEventValue(view.context, eventName, args, counter)
                    } else if (args.size > 0) {
                        MobclickAgent.onEvent(view.context, eventName, args)
                    } else {
                        MobclickAgent.onEvent(view.context, eventName)
                    }
                }
            }
        }
    }

    override fun getNames(): Array<String> {
        return arrayOf("logEnterPage", "logExitPage", "logEvent")
    }
}
