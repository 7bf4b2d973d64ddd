// Stand-in for the OpenTok video service's PublisherKit: the local camera's end of a call, shown as
// a plain View.
package com.opentok.android

import android.content.Context
import android.view.View

open class PublisherKit(context: Context?) {

    interface PublisherListener {
        fun onStreamCreated(publisher: PublisherKit?, stream: Stream?)
        fun onStreamDestroyed(publisher: PublisherKit?, stream: Stream?)
        fun onError(publisher: PublisherKit?, error: OpentokError?)
    }

    internal var listener: PublisherListener? = null
    val view: View = View(context)
    val renderer = BaseVideoRenderer()

    fun setPublisherListener(listener: PublisherListener?) {
        this.listener = listener
    }

    // Holds nothing to release here; the view stays where the app put it.
    open fun destroy() {
    }
}
