// Stand-in for CameraKit's captured image: the JPEG.
package com.wonderkiln.camerakit

class CameraKitImage(val jpeg: ByteArray)
