/*
 * Answers the page's appVersion call at once with the platform and the version fields given at
 * construction.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.webkit.WebView

import com.cyberia.appcommon.handlers.GzNativeHandler

import org.json.JSONObject

class GzAppVersionHandler(val versionName: String, val versionCode: Int) : GzNativeHandler {

    /**
     * View, name and param are ignored. For example, versionName "1.2" with versionCode 5 gives
     * appVersion "1.2.5".
     */
    override fun handle(view: WebView, name: String, callback: (error: String?, result: JSONObject?) -> Unit, param: JSONObject?) =
            callback(null, JSONObject(mapOf(
                    "platform" to "android",
                    "versionName" to versionName,
                    "versionCode" to versionCode,
                    "appVersion" to ("$versionName.$versionCode")
            )))

    /**
     * This is the only call name the handler answers to.
     */
    override fun getNames(): Array<String> = arrayOf("appVersion")

}
