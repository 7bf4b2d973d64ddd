// Stand-in for the OpenTok video service's error report.
package com.opentok.android

/**
 * Only a message; OpenTok's error also gives an error code and domain.
 */
class OpentokError(val message: String)
