// Stand-in for CameraKit's listener adapter: ignores every event unless overridden.
package com.wonderkiln.camerakit

abstract class CameraKitEventListenerAdapter : CameraKitEventListener {
    override fun onImage(image: CameraKitImage?) {}
}
