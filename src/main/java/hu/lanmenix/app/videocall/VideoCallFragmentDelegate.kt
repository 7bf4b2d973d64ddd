/*
 * Host callbacks: start a call with a user, or end one.
 */
package hu.lanmenix.app.videocall

interface VideoCallFragmentDelegate {

    fun videoCallShouldBegin(userId: String)
    fun videoCallShouldEnd(userId: String, sessionId: String, token: String)

}
