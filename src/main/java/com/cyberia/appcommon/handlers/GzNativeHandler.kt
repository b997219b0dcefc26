/*
 * Defines a native service that the web page calls by name and that answers through an
 * error-or-result callback.
 */
package com.cyberia.appcommon.handlers

import android.webkit.WebView

import org.json.JSONObject

interface GzNativeHandler {

    fun handle(view: WebView, name: String, callback: (error: String?, result: JSONObject?) -> Unit, param: JSONObject?)

    fun getNames(): Array<String>


}

typealias CallbackFun = (String?, JSONObject?) -> Unit
