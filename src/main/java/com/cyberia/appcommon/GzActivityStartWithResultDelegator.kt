/*
 * Lets an activity start other activities with a callback per request code, and pass its lifecycle
 * events on to registered handlers. Both registries are attached to the activity through the
 * context `use`/`get` helpers and are created on first registration. Nothing runs unless the
 * activity forwards its own `onActivityResult` and lifecycle callbacks into the matching
 * `delegate…` functions. Until something is registered, `get` returns null and every `delegate…`
 * call does nothing.
 */
package com.cyberia.appcommon

import android.app.Activity
import android.content.Intent

/**
 * A request code with no registered handler, or an activity with no registry, leaves the result
 * unhandled.
 */
fun Activity.delegateOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val delegate = this.get<GzActivityStartWithResultDelegator>()?.resultHandlers?.get(requestCode)
    if (delegate != null) {
        // One-shot handler: drop it before running it
        this.get<GzActivityStartWithResultDelegator>()?.resultHandlers?.remove(requestCode)
        // Because removal comes first, a handler that registers again for the same code while it
        // runs keeps that new registration.
        delegate.invoke(requestCode, resultCode, data)
    }
}

fun Activity.startActivityWithResult(
    intent: Intent,
    code: Int,
    handler: (Int, Int, Intent?) -> Unit
) {
    // The map holds one handler per code, so reusing a pending code replaces the earlier handler.
    // The handler is stored before the activity is started.
    this.use<GzActivityStartWithResultDelegator> { GzActivityStartWithResultDelegator() }.resultHandlers[code] = handler
    this.startActivityForResult(intent, code)
}

fun Activity.handleResult(code: Int, handler: (Int, Int, Intent?) -> Unit) {
    // Registers a one-shot handler without starting anything, for a request started by other means
    // with the same code.
    this.use<GzActivityStartWithResultDelegator> { GzActivityStartWithResultDelegator() }.resultHandlers[code] = handler
}

fun Activity.registerLifeCycleHandler(handler: GzActivityLifeCycleDelegatorHandler) {
    // The list allows duplicates, so a handler added twice is called twice for each event.
    this.use<GzActivityLifeCycleDelegator> { GzActivityLifeCycleDelegator() }.handlers.add(handler)
}

fun Activity.unregisterLifeCycleHandler(handler: GzActivityLifeCycleDelegatorHandler) {
    // `MutableList.remove` drops only the first occurrence of a handler that was added more than
    // once.
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.remove(handler)
}

fun Activity.delegateOnCreate() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onCreate(this)
        }
    }
}

fun Activity.delegateOnStart() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onStart(this)
        }
    }
}

fun Activity.delegateOnRestart() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onRestart(this)
        }
    }
}

fun Activity.delegateOnPause() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onPause(this)
        }
    }
}

fun Activity.delegateOnResume() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onResume(this)
        }
    }
}

fun Activity.delegateOnStop() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onStop(this)
        }
    }
}

fun Activity.delegateOnDestroy() {
    this.get<GzActivityLifeCycleDelegator>()?.handlers?.let {
        for (handler in it) {
            handler.onDestroy(this)
        }
    }
}

/**
 * Result handlers of one activity, keyed by request code.
 */
class GzActivityStartWithResultDelegator {
    val resultHandlers: MutableMap<Int, (Int, Int, Intent?) -> Unit> = mutableMapOf()
}

/**
 * Lifecycle handlers of one activity, called in the order they were registered.
 */
class GzActivityLifeCycleDelegator {
    val handlers: MutableList<GzActivityLifeCycleDelegatorHandler> = mutableListOf()
}

/**
 * Implementers must supply all seven callbacks, because none has a default body.
 */
interface GzActivityLifeCycleDelegatorHandler {
    fun onCreate(activity: Activity)
    fun onStart(activity: Activity)
    fun onRestart(activity: Activity)
    fun onPause(activity: Activity)
    fun onResume(activity: Activity)
    fun onStop(activity: Activity)
    fun onDestroy(activity: Activity)
}
