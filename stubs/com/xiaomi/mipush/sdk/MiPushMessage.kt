// Stand-in for the Xiaomi push SDK, which no registry serves: a push message and its key-value data.
package com.xiaomi.mipush.sdk

import java.io.Serializable

class MiPushMessage(val extra: Map<String, String>) : Serializable
