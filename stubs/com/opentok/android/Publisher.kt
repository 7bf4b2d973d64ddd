// Stand-in for the OpenTok video service's Publisher, on a stand-in camera: two cameras (0 back,
// 1 front) that startPreview turns on and cycleCamera switches between.
package com.opentok.android

import android.content.Context

class Publisher private constructor(context: Context?) : PublisherKit(context) {

    class Builder(private val context: Context?) {
        fun build() = Publisher(context)
    }

    var cameraId = 1
        private set
    var previewing = false
        private set

    fun startPreview() {
        previewing = true
    }

    /**
     * Only flips the number; OpenTok's cycleCamera switches the camera that actually captures.
     */
    fun cycleCamera() {
        cameraId = (cameraId + 1) % 2
    }

    override fun destroy() {
        previewing = false
        super.destroy()
    }
}
