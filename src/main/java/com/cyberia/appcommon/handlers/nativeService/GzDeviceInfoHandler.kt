/*
 * Answers the web page's deviceInfo request with device identity and push-token data, and forwards
 * activity and push events into the page. Push registration events arrive over EventBus and
 * accumulate in channels, which handle later reads to build its reply. Each resume calls the
 * page's __appActived function, and a received push brings the app forward and passes its data to
 * __messagePushJumpDetails. The handler subscribes to the bus on construction and unsubscribes in
 * onDestroy.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.app.Activity
import android.os.Build
import android.provider.Settings
import android.webkit.WebView

import com.cyberia.appcommon.GzActivityLifeCycleDelegatorHandler
import com.cyberia.appcommon.GzWebViewControl
import com.cyberia.appcommon.handlers.GzNativeHandler
import com.cyberia.appcommon.pushNotification.GzPushNotificationChannel
import com.cyberia.appcommon.pushNotification.GzPushNotificationReceivedEvent
import com.cyberia.appcommon.pushNotification.GzPushNotificationRegisterEvent
import com.cyberia.appcommon.registerLifeCycleHandler

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

class GzDeviceInfoHandler(val activity: Activity, val webViewControl: GzWebViewControl) : GzNativeHandler, GzActivityLifeCycleDelegatorHandler {

    /**
     * Starts empty, so a request before any registration event gets empty token strings and an
     * empty pushNotificationTokens array.
     */
    var channels = arrayOf<GzPushNotificationChannel>()

    init {
        // Registering in init means every new instance subscribes, and the sticky events below
        // fire during construction, after channels is set.
        EventBus.getDefault().register(this)
        activity.registerLifeCycleHandler(this)
    }

    override fun getNames(): Array<String> {
        // Only one name is exposed, so handle never looks at its name argument.
        return arrayOf("deviceInfo")
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onReceivedToken(event: GzPushNotificationRegisterEvent) {
        // Appends rather than replaces, so each registration event adds its channels after those
        // already held.
        channels += event.channels
    }

    override fun onCreate(activity: Activity) {}

    override fun onStart(activity: Activity) {}

    override fun onRestart(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    override fun onResume(activity: Activity) {
        webViewControl.callFunction("__appActived")
    }

    override fun onStop(activity: Activity) {}

    override fun onDestroy(activity: Activity) {
        // After this, no further registration or push events reach this instance.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Sticky as well, so a push tapped before the handler was created still reopens the app and
     * reaches the page; it is removed once handled, so it reaches the page only once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onReceivedMessage(event: GzPushNotificationReceivedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // Starts the package's launch activity to bring the app forward before the page learns
        // which message was tapped.
        activity.startActivity(activity.packageManager.getLaunchIntentForPackage(activity.packageName))
        webViewControl.callFunction("__messagePushJumpDetails", event.data)
    }

    override fun handle(view: WebView, name: String, callback: (String?, JSONObject?) -> Unit, param: JSONObject?) {
        val ctx = view.context

        // The secure-settings Android ID serves as the device identifier.
        val deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)

        // The top-level push fields report the xiaomi channel only
        val xiaomiChannel = channels.firstOrNull {
            it.channel == "xiaomi"
        }

        callback(null, JSONObject().apply {
            // With no matching channel, token, channel and appId fall back to empty strings, while
            // pushNotificationEnabled is true in every reply.
            put("pushNotificationToken",xiaomiChannel?.token ?: "")
            put("pushNotificationChannel",xiaomiChannel?.channel ?: "")
            put("pushNotificationEnabled", true)
            put("appId", xiaomiChannel?.appKey ?: "")
            put("platform", "android")
            put("deviceId", deviceId)
            put("brand", Build.BRAND)
            put("model", Build.MODEL)
            // Lists every accumulated channel, matching or not, each with its token, channel and
            // appKey.
            put("pushNotificationTokens", JSONArray(channels.map {
                JSONObject().apply {
                    put("token", it.token)
                    put("channel", it.channel)
                    put("appKey", it.appKey)
                }
            }))
        })
    }
}
