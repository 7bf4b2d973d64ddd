// Stand-in for the OpenTok video service's SubscriberKit: the other party's stream, shown as a
// plain View.
package com.opentok.android

import android.content.Context
import android.view.View

open class SubscriberKit(context: Context?, val stream: Stream?) {

    interface SubscriberListener {
        fun onConnected(subscriber: SubscriberKit?)
        fun onDisconnected(subscriber: SubscriberKit?)
        fun onError(subscriber: SubscriberKit?, error: OpentokError?)
    }

    internal var listener: SubscriberListener? = null
    val view: View = View(context)
    val renderer = BaseVideoRenderer()

    fun setSubscriberListener(listener: SubscriberListener?) {
        this.listener = listener
    }

    // Holds nothing to release here; the view stays where the app put it.
    fun destroy() {
    }
}
