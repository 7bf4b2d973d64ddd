// Stand-in for the OpenTok video service's Subscriber.
package com.opentok.android

import android.content.Context

class Subscriber private constructor(context: Context?, stream: Stream?) : SubscriberKit(context, stream) {

    class Builder(private val context: Context?, private val stream: Stream?) {
        fun build() = Subscriber(context, stream)
    }
}
