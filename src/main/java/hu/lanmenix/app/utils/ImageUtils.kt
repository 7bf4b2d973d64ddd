/*
 * Turns JPEG bytes into JPEG bytes whose longer side is at most 1024 px. It decodes them to a
 * Bitmap, scales the Bitmap only when it is too large, and re-encodes it at quality 85.
 */
package hu.lanmenix.app.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Shrinks a JPEG before it is sent to the page.
 */
object ImageUtils {

    private const val MAX_SIDE = 1024

    /**
     * Decodes the JPEG, scales it so its longer side is at most MAX_SIDE px, keeping its
     * proportions and never enlarging it, and encodes it again as JPEG.
     */
    fun resize(data: ByteArray): ByteArray {
        var bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val longer = Math.max(bitmap.width, bitmap.height)
        if (longer > MAX_SIDE) {
            // One factor for both sides keeps the proportions. For example, 2000×1000 gives
            // 1024/2000 = 0.512 and so 1024×512, while 1024×10 skips this branch and stays
            // unscaled.
            val scale = MAX_SIDE.toFloat() / longer
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale), Math.round(bitmap.height * scale), true)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }
}
