// Stand-in for the Xiaomi push SDK, which no registry serves: the command names.
package com.xiaomi.mipush.sdk

object MiPushClient {
    const val COMMAND_REGISTER = "register"
}
