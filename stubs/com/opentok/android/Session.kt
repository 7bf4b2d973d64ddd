// Stand-in for the OpenTok video service's Session (the engine is not to be had): Sessions built in
// this process with the same session id share one room, in place of the service's server.
package com.opentok.android

import android.content.Context
import android.os.Handler
import android.os.Looper

class Session private constructor(val sessionId: String) {

    interface SessionListener {
        fun onConnected(session: Session?)
        fun onDisconnected(session: Session?)
        fun onStreamReceived(session: Session?, stream: Stream?)
        fun onStreamDropped(session: Session?, stream: Stream?)
        fun onError(session: Session?, error: OpentokError?)
    }

    class Builder(context: Context?, apiKey: String, private val sessionId: String) {
        fun build() = Session(sessionId)
    }

    private var listener: SessionListener? = null
    private val published = mutableMapOf<PublisherKit, Stream>()
    private val main = Handler(Looper.getMainLooper())
    private val room get() = rooms.getOrPut(sessionId) { mutableListOf() }

    fun setSessionListener(listener: SessionListener?) {
        this.listener = listener
    }

    fun connect(token: String) {
        main.post {
            // Only an empty token is turned away here; OpenTok checks the token with its server,
            // which also turns away wrong ones.
            if (token.isEmpty()) {
                listener?.onError(this, OpentokError("Invalid token"))
            } else if (this !in room) {
                room += this
                listener?.onConnected(this)
                room.filter { it !== this }.forEach { other -> other.published.values.forEach { listener?.onStreamReceived(this, it) } }
            }
        }
    }

    fun publish(publisher: PublisherKit?) {
        if (publisher == null || this !in room || publisher in published) return
        val stream = Stream()
        published[publisher] = stream
        publisher.listener?.onStreamCreated(publisher, stream)
        room.filter { it !== this }.forEach { it.listener?.onStreamReceived(it, stream) }
    }

    fun unpublish(publisher: PublisherKit?) {
        val stream = published.remove(publisher) ?: return
        publisher?.listener?.onStreamDestroyed(publisher, stream)
        room.filter { it !== this }.forEach { it.listener?.onStreamDropped(it, stream) }
    }

    fun subscribe(subscriber: SubscriberKit?) {
        // Calls onConnected at once on the calling thread; OpenTok connects the subscriber over
        // the network and reports later.
        subscriber?.listener?.onConnected(subscriber)
    }

    // The subscriber simply stops receiving; its onDisconnected is for a lost connection only.
    fun unsubscribe(subscriber: SubscriberKit?) {
    }

    fun disconnect() {
        if (this !in room) return
        published.keys.toList().forEach { unpublish(it) }
        room -= this
        listener?.onDisconnected(this)
    }

    companion object {
        private val rooms = mutableMapOf<String, MutableList<Session>>()
    }
}
