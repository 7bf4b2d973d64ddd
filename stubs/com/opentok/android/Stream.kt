// Stand-in for the OpenTok video service's Stream: one published camera in a session's room.
package com.opentok.android

import java.util.UUID

class Stream(val sessionId: String) {
    val streamId: String = UUID.randomUUID().toString()
}
