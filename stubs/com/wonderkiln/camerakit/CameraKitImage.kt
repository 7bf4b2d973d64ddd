// Stand-in for CameraKit's captured image: the JPEG and its decoded bitmap.
package com.wonderkiln.camerakit

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class CameraKitImage(val jpeg: ByteArray) {
    val bitmap: Bitmap get() = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
}
