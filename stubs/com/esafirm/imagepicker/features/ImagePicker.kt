// Replacement for the image picker (the library is not to be had): hands on to the device's own
// image chooser (images only, several at once) and reads the chosen files' paths back from its
// result, at most limit of them.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val activity: Activity) {

    private var limit = Int.MAX_VALUE

    /**
     * Ignored, as is includeVideo: this chooser offers only existing images, while the library's
     * picker can add a camera option and videos.
     */
    fun showCamera(show: Boolean) = this

    fun includeVideo(include: Boolean) = this

    fun limit(limit: Int) = apply { this.limit = limit }

    // The device's chooser takes no theme.
    fun theme(theme: Int) = this

    fun start() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1)
            .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        lastLimit = limit
        activity.startActivityForResult(Intent.createChooser(intent, null), RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553
        private var lastLimit = Int.MAX_VALUE

        fun create(activity: Activity) = ImagePicker(activity)

        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?) =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        fun getImages(data: Intent?): List<Image> {
            val clip = data?.clipData
            val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
            return uris.mapNotNull { it?.path }.take(lastLimit).map { Image(it) }
        }
    }
}
