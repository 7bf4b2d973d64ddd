// Stand-in for CameraKit's CameraView (the library is not to be had): a plain View in place of the
// camera preview. captureImage while started hands a real JPEG of a plain frame to the listeners.
package com.wonderkiln.camerakit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val listeners = mutableListOf<CameraKitEventListener>()
    private var started = false
    private var shots = 0

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun addCameraKitListener(listener: CameraKitEventListener) {
        listeners += listener
    }

    /**
     * Ignored, as are the two below; CameraKit applies them to the camera.
     */
    fun setFlash(flash: Int) {}

    fun setMethod(method: Int) {}

    fun setPinchToZoom(zoom: Boolean) {}

    /**
     * Only sets a flag; CameraKit's start opens the device camera and its preview.
     */
    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun captureImage() {
        if (!started) return
        shots += 1
        val frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)
        frame.eraseColor(Color.rgb(40 * shots % 256, 120, 200))
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onImage(CameraKitImage(jpeg)) } }
    }
}
