package com.cyberia.appcommon.pushNotification

import org.json.JSONObject

/**
 * A push provider's registration: the provider's name, the device token and the app key.
 */
class GzPushNotificationChannel(val channel: String, val token: String, val appKey: String)

class GzPushNotificationRegisterEvent(val channels: Array<GzPushNotificationChannel>)

/**
 * The data of a push message that reached the app.
 */
class GzPushNotificationReceivedEvent(val data: JSONObject)
