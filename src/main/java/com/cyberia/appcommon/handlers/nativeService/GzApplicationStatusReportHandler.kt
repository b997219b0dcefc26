/*
 * Reports foreground and background events to a behaviour-record endpoint and keeps a login token
 * for those reports. The constructor registers for activity lifecycle callbacks and reloads the
 * token from preferences. The page then updates the token through onLogin and onLogout. onResume
 * posts behaviourType 1 and onPause posts 2, while a login that is not cached posts 3. Each post
 * carries the current token, or an empty string when there is none.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.app.Activity
import android.webkit.WebView

import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.get
import com.cyberia.appcommon.getPreferences
import com.cyberia.appcommon.postJson
import com.cyberia.appcommon.registerLifeCycleHandler
import com.cyberia.appcommon.set
import com.cyberia.appcommon.handlers.GzNativeHandler

import okhttp3.HttpUrl

import org.json.JSONObject

class GzApplicationStatusReportHandler(val activity: Activity, val apiUrl: String)
    : GzNativeHandler, GzActivityLifeCycleDelegatorHandler {


    /**
     * This preference key persists the token across launches.
     */
    private val tokenKey: String = "com.cyberia.appcommon.ApplicationStatusReportToken"
    /**
     * Null means logged out. It is sent as an empty string in reports.
     */
    var token: String? = null


    init {

        // Registering here means resume and pause reports begin as soon as the handler is
        // constructed.
        this.activity.registerLifeCycleHandler(this)

        val preferences = this.activity.getPreferences()
        this.token = preferences?.get(this.tokenKey)

    }


    override fun handle(view: WebView, name: String, callback: (error: String?, result: JSONObject?) -> Unit, param: JSONObject?) {

            when (name) {
                "onLogin" -> {
                    // With JSON's optString, a param that lacks "token" yields an empty string,
                    // not null. A null param yields null.
                    this.token = param?.optString("token")
                    this.activity.getPreferences()?.set(key = this.tokenKey, value = this.token)

                    // Posts only when "cached" is explicitly false. A missing param or key counts
                    // as cached, so nothing is sent.
                    if (!(param?.optBoolean("cached", true) ?: true)) {

                        this.requestUrl()?.also {
                            it.postJson(token = this.token ?: "",
                                    body = JSONObject(mapOf(
                                            "behaviourType" to 3
                                    ))
                            )
                        }
                    }
                }
                "onLogout" -> {
                    this.token = null
                    // Storing null clears the saved token, so the next launch starts logged out.
                    this.activity.getPreferences()?.set(key = this.tokenKey, value = null)
                }
                else -> {
                }
            }
    }

    /**
     * These names route the page's calls to the when branches above.
     */
    override fun getNames() = arrayOf("onLogin", "onLogout")


    override fun onCreate(activity: Activity) {
    }

    override fun onStart(activity: Activity) {
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
        this.requestUrl()?.also {
            it.postJson(token = this.token ?: "",
                    body = JSONObject(mapOf(
                            "behaviourType" to 2
                    ))
            )
        }
    }

    override fun onResume(activity: Activity) {
        this.requestUrl()?.also {
            it.postJson(token = this.token ?: "",
                    body = JSONObject(mapOf(
                            "behaviourType" to 1
                    ))
            )
        }
    }

    override fun onStop(activity: Activity) {
    }

    override fun onDestroy(activity: Activity) {
    }


    private fun requestUrl(): HttpUrl? {
        val url = HttpUrl.parse(this.apiUrl)

        return url?.run {
            newBuilder()
                    ?.addPathSegments("user-behaviour-record/record")
                    ?.build()
        }
    }

}
