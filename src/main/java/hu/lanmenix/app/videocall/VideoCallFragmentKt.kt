/*
 * Log tag shared by the video call fragment's log calls.
 */
@file:JvmName("VideoCallFragmentKt")

package hu.lanmenix.app.videocall

const val LOG_TAG = "OpenTokVideoCall"
