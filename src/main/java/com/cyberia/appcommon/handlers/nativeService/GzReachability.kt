/*
 * Turns connectivity broadcasts into calls on the delegate. A receiver is registered on the view's
 * context at construction, reads the active network and calls isConnected only when the state
 * differs from the last one sent. Detaching the view from its window unregisters the receiver and
 * removes the listener, so watching does not start again if the view is later reattached.
 */
package com.cyberia.appcommon.handlers.nativeService

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View

/**
 * Watches connectivity on the delegate view's context and reports each change to isConnected;
 * it stops watching when the view leaves its window.
 */
class GzReachability(val delegate: Delegate) {

    interface Delegate {
        val view: View
        fun isConnected(value: Boolean)
    }

    /**
     * Null until the first broadcast, so the first state read is always reported, whether true or
     * false.
     */
    private var connected: Boolean? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network counts as disconnected.
            val value = connectivityManager.activeNetworkInfo?.isConnected == true
            if (value != connected) {
                connected = value
                delegate.isConnected(value)
            }
        }
    }

    init {
        val context = delegate.view.context
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        delegate.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                context.unregisterReceiver(receiver)
            }
        })
    }
}
