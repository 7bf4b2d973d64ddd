/*
 * Callback that receives a finished camera capture's mode and its image byte arrays.
 */
package hu.lanmenix.app.camera

interface CameraFragmentDelegate {
    fun cameraCaptureDidFinish(mode: String, imageData: List<ByteArray>)
}
