/*
 * Gives push service subclasses two helpers that post the same sticky events the Xiaomi receiver
 * posts, so subscribers see one event format for received data and tokens.
 */
package com.cyberia.appcommon.pushNotification

import android.content.Context

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

abstract class GzPushNotificationService(val ctx: Context) {
    fun onReceivedData(jsonObject: JSONObject) {
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(jsonObject))
    }

    /**
     * Wraps one token in a register event with a single channel.
     */
    fun onReceiveToken(token: String, channel: String, appKey: String) {
        EventBus.getDefault().postSticky(
            GzPushNotificationRegisterEvent(
                arrayOf(
                    GzPushNotificationChannel(channel,
                    token, appKey)
                )
            )
        )
    }
}
