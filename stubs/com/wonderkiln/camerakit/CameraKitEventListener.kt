// Stand-in for CameraKit's event listener: only the image event is used.
package com.wonderkiln.camerakit

/**
 * CameraKit's interface also declares onEvent, onError and onVideo.
 */
interface CameraKitEventListener {
    fun onImage(image: CameraKitImage?)
}
