// Stand-in for the Xiaomi push SDK, which no registry serves: the result of a command sent to the
// push service (resultCode 0 is success; for a register command the token is the first argument).
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushCommandMessage(
        val command: String,
        val resultCode: Long,
        val commandArguments: List<String>) : Serializable
