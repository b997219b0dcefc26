package com.cyberia.appcommon.pushNotification

import android.content.Context

/**
 * Xiaomi push; GzMiPushNotificationMessageReceiver reports its tokens and messages.
 */
class GzMiPushNotificationService(ctx: Context) : GzPushNotificationService(ctx) {
    companion object {
        /**
         * Name of the manifest meta-data that holds the Xiaomi push app key.
         */
        const val miPushAppKeyName = "com.cyberia.appcommon.MiPushAppKey"
    }
}
