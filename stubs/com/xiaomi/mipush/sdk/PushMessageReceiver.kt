// Stand-in for the Xiaomi push SDK, which no registry serves: the receiver that the push service's
// broadcasts reach, handing each to the callback for its kind.
package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PushMessageReceiver : BroadcastReceiver() {

    open fun onReceivePassThroughMessage(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {}

    open fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {}

    open fun onCommandResult(context: Context?, message: MiPushCommandMessage?) {}

    open fun onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {}

    /**
     * A command result comes as the extra EXTRA_COMMAND; a message as EXTRA_MESSAGE, with the
     * action telling how it reached the user.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val command = intent.getSerializableExtra(EXTRA_COMMAND) as MiPushCommandMessage?
        if (command != null) {
            if (command.command == MiPushClient.COMMAND_REGISTER) onReceiveRegisterResult(context, command)
            else onCommandResult(context, command)
            return
        }
        val message = intent.getSerializableExtra(EXTRA_MESSAGE) as MiPushMessage? ?: return
        when (intent.action) {
            ACTION_PASS_THROUGH -> onReceivePassThroughMessage(context, message)
            ACTION_ARRIVED -> onNotificationMessageArrived(context, message)
            ACTION_CLICKED -> onNotificationMessageClicked(context, message)
        }
    }

    companion object {
        const val EXTRA_COMMAND = "com.xiaomi.mipush.sdk.command"
        const val EXTRA_MESSAGE = "com.xiaomi.mipush.sdk.message"
        const val ACTION_PASS_THROUGH = "com.xiaomi.mipush.sdk.PASS_THROUGH"
        const val ACTION_ARRIVED = "com.xiaomi.mipush.sdk.ARRIVED"
        const val ACTION_CLICKED = "com.xiaomi.mipush.sdk.CLICKED"
    }
}
