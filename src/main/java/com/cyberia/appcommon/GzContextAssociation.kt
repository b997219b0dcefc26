package com.cyberia.appcommon

import android.content.Context

import java.util.HashMap
import java.util.WeakHashMap

// Looks up the object of type T attached to this context, if any
internal inline fun <reified T> Context.get() =
    GzContextAssociation.contextMap[this]?.get(T::class) as T?

// Returns the object of type T attached to this context, creating and attaching it first if missing
internal inline fun <reified T : Any> Context.use(creator: () -> T): T {
    // Keyed by this context, so each activity keeps its own objects; one object per type is
    // created on first use and reused afterwards.
    return (GzContextAssociation.contextMap.getOrPut(this) { HashMap() }
        .getOrPut(T::class) { creator() }) as T
}

/**
 * Objects attached to a context: one map per context, keyed by the object's type. The contexts
 * are held weakly.
 */
object GzContextAssociation {
    val contextMap: MutableMap<Context, HashMap<Any, Any>> = WeakHashMap()
}
