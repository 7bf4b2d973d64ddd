// Stand-in for the OpenTok video service's Stream: one published camera in a session's room.
package com.opentok.android

/**
 * Carries nothing; OpenTok's Stream gives an id, a name and whether it has audio and video.
 */
class Stream
