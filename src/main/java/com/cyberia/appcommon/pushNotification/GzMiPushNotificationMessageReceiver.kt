/*
 * Receives Xiaomi push callbacks and republishes them as sticky EventBus events, so a subscriber
 * that registers later still gets the latest one. Pass-through and clicked messages are posted
 * with their extra map as JSON. A successful registration publishes the device token as a single
 * "xiaomi" channel.
 */
package com.cyberia.appcommon.pushNotification

import android.content.Context
import android.util.Log

import com.cyberia.appcommon.getMetadata
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class GzMiPushNotificationMessageReceiver : PushMessageReceiver() {
    override fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {
        val jsonData = JSONObject(message?.extra)
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(jsonData))
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        if (context != null) {
            // Clicking a notification opens the app through its launch intent before the payload
            // is posted.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            context.startActivity(intent)
        }

        val jsonData = JSONObject(message?.extra)
        EventBus.getDefault().postSticky(GzPushNotificationReceivedEvent(jsonData))
    }

    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}

    override fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}

    override fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        if (message!!.command == MiPushClient.COMMAND_REGISTER) {
            // A result code of 0 means success. Any other value is only logged.
            if (message.resultCode == 0L) {
                // On successful registration, the first command argument holds the device token.
                val deviceToken = message.commandArguments[0] as String
                // The app id is read through getMetadata under
                // GzMiPushNotificationService.miPushAppKeyName. Without a context, the channel
                // gets an empty string.
                val appId = if (context != null)
                    getMetadata(
                        context,
                        GzMiPushNotificationService.miPushAppKeyName
                    )
                else
                    null

                EventBus.getDefault().postSticky(
                    GzPushNotificationRegisterEvent(
                        arrayOf(
                            GzPushNotificationChannel("xiaomi", deviceToken, appId ?: "")
                        )
                    )
                )
            } else Log.e("TOKEN_GET_ERROR", "XIAOMI___${message.resultCode}")
        }
    }
}
