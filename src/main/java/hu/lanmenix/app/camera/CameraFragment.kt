/*
 * Runs a camera screen that takes a burst of four photos on one tap, shows them as thumbnails and
 * shows the chosen one at full size, then passes the accepted JPEG bytes to the delegate. Taking a
 * photo starts a countdown in mCaptureCount, and each image callback schedules the next capture
 * until the burst ends and the buttons are re-enabled. mImages holds the current burst, while
 * mResult collects accepted picks across steps. In mode "gen" one pick ends the flow; in "real" a
 * front pick is followed by a side pick. onViewCreated must bind the views before
 * setupClickHandlers uses them.
 */
package hu.lanmenix.app.camera

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.wonderkiln.camerakit.CameraKitEventListener
import com.wonderkiln.camerakit.CameraKitEventListenerAdapter
import com.wonderkiln.camerakit.CameraKitImage
import com.wonderkiln.camerakit.CameraView

import hu.lanmenix.app.AttachableFragment
import hu.lanmenix.app.R
import hu.lanmenix.app.utils.ImageUtils

import java.io.ByteArrayInputStream

class CameraFragment : AttachableFragment() {
    var delegate: CameraFragmentDelegate? = null
    private var mediaPlayer: MediaPlayer? = null
    private var mSelectedImage: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * Converts density-independent pixels to whole pixels by rounding down, for example 1.5 dp at
     * density 1.5 gives 2.25, which becomes 2.
     */
    private fun dpToPx(dp: Float): Int {
        val r = resources

        return Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics).toDouble()).toInt()
    }

    private fun getDrawable(id: Int) : Drawable? {
        // From API 21 the drawable comes from the hosting activity, so this returns null while the
        // fragment is detached; older versions use the resources call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) activity?.getDrawable(id) else resources.getDrawable(id)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The shutter sound played by takePicture on every capture; it is released in
        // onDestroyView.
        mediaPlayer = MediaPlayer.create(activity, R.raw.shutter)
        view.apply {
            mMakePhoto = findViewById(R.id.make_photo)
            mCancelButton = findViewById(R.id.cancel_button)
            mRestartButton = findViewById(R.id.restart_button)
            mDoneButton = findViewById(R.id.done_button)
            mSelectedImage = findViewById(R.id.selectedImage)
            mCameraView = findViewById(R.id.surfaceView)
            mUsageText = findViewById(R.id.usage_info)

            mImageViews = arrayOf(findViewById(R.id.shot_image_view1), findViewById(R.id.shot_image_view2), findViewById(R.id.shot_image_view3), findViewById(R.id.shot_image_view4))
        }

        // Every thumbnail starts flat and with the plain frame, which is the same unselected look
        // that onShotImageClick and resetCam apply.
        for (i in mImageViews.indices) {
            val imageView = mImageViews[i]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.translationZ = 0f
            }
            (imageView.parent as? LinearLayout)?.background = getDrawable(R.drawable.image_shot)
        }

        for (i in mImageViews.indices) {
            val imageView = mImageViews[i]
            // The loop index is captured, so each thumbnail reports its own slot number, which
            // matches its index in mImages.
            imageView.setOnClickListener { onShotImageClick(i) }
        }

        val pm = activity?.packageManager
        if (pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Without the camera feature mCameraId stays at -1, and onResume then shows a toast
            // instead of starting the preview.
            mCameraId = findFrontFacingCamera()
        } else {
            Toast.makeText(activity, "No camera on this device", Toast.LENGTH_LONG).show()
        }
        setupClickHandlers()
        // Done stays disabled until a burst finishes, so the Done handler never runs with an empty
        // mImages.
        mDoneButton?.isEnabled = false

        mCameraView?.apply {
            addCameraKitListener(cameraViewCallback())
            // flash off, still-image capture method
            setFlash(0)
            setMethod(1)
            setPinchToZoom(false)
        }
    }

    private fun initPreview() {
        mCameraView?.start()
    }

    private fun cameraViewCallback(): CameraKitEventListener {
        return object : CameraKitEventListenerAdapter() {
            override fun onImage(image: CameraKitImage?) {
                // The JPEG is read off the callback thread, and all changes to mImages and the
                // views are posted back to the UI thread.
                Thread(Runnable {
                    val jpeg = image?.jpeg ?: throw NullPointerException()
                    activity?.runOnUiThread {
                        mImages += jpeg
                        setImageToSlot(mImages.size - 1, jpeg)
                        // Selecting slot 0 after each arrival keeps the first shot of the burst in
                        // the large view and resets mSelectedImagePos for Done.
                        onShotImageClick(0)
                    }
                }).start()

                // The countdown happens on the callback thread as soon as the result arrives.
                // Tapping sets 4, and results take it to 3, 2, 1 and 0, so a burst is four
                // captures spaced 300 ms after each result.
                mCaptureCount -= 1
                mLastFrame = System.currentTimeMillis()

                if (mCaptureCount > 0) {
                    Handler().postDelayed({ takePicture() }, 300)
                } else {
                    // Hiding the live preview ends the burst and reveals the thumbnails and
                    // selected image; view!! requires the view to still exist.
                    this@CameraFragment.view!!.findViewById<CameraView>(R.id.surfaceView).visibility = View.INVISIBLE
                    mCancelButton?.isEnabled = true
                    mRestartButton?.isEnabled = true
                    mDoneButton?.isEnabled = true
                    mCancelButton?.alpha = 1f
                    mRestartButton?.alpha = 1f
                    mDoneButton?.alpha = 1f
                }
            }
        }
    }

    private fun stopPreview() {
        mCameraView?.stop()
    }

    private fun setupClickHandlers() {
        mMakePhoto?.setOnClickListener {
            mMakePhoto?.visibility = View.GONE
            mRestartButton?.visibility = View.VISIBLE
            mCancelButton?.isEnabled = false
            mRestartButton?.isEnabled = false
            mDoneButton?.isEnabled = false
            mCancelButton?.alpha = 0.5f
            mRestartButton?.alpha = 0.5f
            mDoneButton?.alpha = 0.5f
            // Starts the four-shot burst; the first capture waits 800 ms and the rest are chained
            // from onImage.
            mCaptureCount = 4
            Handler().postDelayed({ takePicture() }, 800)
        }
        mCancelButton?.setOnClickListener {
            activity?.onBackPressed()
        }

        mRestartButton?.setOnClickListener {
            resetCam()
        }

        // Any mode other than "gen" gets the registration front-photo texts.
        if (mode == "gen") {
            setupForGeneral()
        } else {
            setupForRegistrationFront()
        }

        mDoneButton?.setOnClickListener {
            // Adds the selected shot of the current burst to the accepted results.
            val data = mImages[mSelectedImagePos]
            mResult += data
            if (mode == "gen" && mResult.size == 1) {
                finishCameraFlow()
            } else if (mode == "real") {
                // The first accepted shot in "real" mode is the front photo. The screen switches
                // to the side prompt and a fresh burst, and mResult keeps the front pick, so the
                // second Done finishes with two images.
                if (mResult.size == 1) {
                    setupForRegistrationSide()
                    resetCam()
                } else {
                    finishCameraFlow()
                }
            }
        }
    }

    private fun finishCameraFlow() {
        // mode!! requires mode to be set before the flow ends; each accepted JPEG goes through
        // ImageUtils.resize before it is handed over.
        delegate?.cameraCaptureDidFinish(mode!!, mResult.map {ImageUtils.resize(it)})
        activity?.onBackPressed()
    }

    private fun setupForGeneral() {
        mUsageText?.text = getString(R.string.take_photo)
        mDoneButton?.text = getString(R.string.btn_upload)
    }

    private fun setupForRegistrationFront() {
        mUsageText?.text = getString(R.string.take_front_photo)
        mDoneButton?.text = "Tovább"
        mDoneButton?.isEnabled = false
    }

    private fun setupForRegistrationSide() {
        mUsageText?.text = getString(R.string.take_side_photo)
        mDoneButton?.text = getString(R.string.btn_upload)
        mDoneButton?.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        // A camera id below zero means no usable camera was found in onViewCreated.
        if (mCameraId < 0) {
            Toast.makeText(activity, "No front facing camera found.", Toast.LENGTH_LONG).show()
        } else {
            initPreview()
        }
    }

    override fun onPause() {
        // The preview is stopped before super.onPause and restarted in onResume, so the camera
        // runs only while the fragment is in the foreground.
        stopPreview()
        super.onPause()
    }

    override fun onDestroyView() {
        // The shutter player is made with the view, so it is released with it.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroyView()
    }

    private var mUsageText: TextView? = null
    /**
     * Shots still to be taken in the current burst; onImage reschedules takePicture while it is
     * above zero.
     */
    private var mCaptureCount: Int = 0

    /**
     * Returns the screen to its pre-capture state for a new burst. It clears the thumbnails and
     * mImages but not mResult, which must survive between the front and side steps.
     */
    private fun resetCam() {
        stopPreview()
        initPreview()
        view!!.findViewById<CameraView>(R.id.surfaceView).visibility = View.VISIBLE
        for (imageView in mImageViews) {
            imageView.setImageBitmap(null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.translationZ = 0f
            }
            val parent = imageView.parent as? LinearLayout
            parent?.background = getDrawable(R.drawable.image_shot)
        }
        mImages = emptyArray()
        mMakePhoto?.visibility = View.VISIBLE
        mSelectedImage?.visibility = View.GONE
        mRestartButton?.visibility = View.GONE
        mDoneButton?.isEnabled = false
    }

    private var mMakePhoto: View? = null
    private var mCancelButton: Button? = null
    private var mRestartButton: Button? = null
    private var mDoneButton: Button? = null
    private var mCameraId: Int = -1
    private var mCameraView: CameraView? = null
    /**
     * The four thumbnail buttons in slot order; mImages uses the same indices.
     */
    private var mImageViews: Array<ImageButton> = emptyArray()
    private var mImages: Array<ByteArray> = emptyArray()
    private var mResult: Array<ByteArray> = emptyArray()
    private var mSelectedImagePos: Int = 0
    var mode: String? = null
    /**
     * Wall-clock time in milliseconds of the latest image callback.
     */
    internal var mLastFrame: Long = 0

    companion object {
        private val DEBUG_TAG = "CameraFragment"
    }

    private fun findFrontFacingCamera(): Int {
        // Falls back to the last camera when no front facing one exists
        var cameraId = Camera.getNumberOfCameras() - 1
        // Search for the front facing camera
        val numberOfCameras = Camera.getNumberOfCameras()
        // Returns the first front-facing index. For example, with two cameras where index 1 faces
        // front the result is 1, and with no front camera it is the last index.
        for (i in 0 until numberOfCameras) {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(i, info)
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                Log.d(DEBUG_TAG, "Camera found")
                cameraId = i
                break
            }
        }
        return cameraId
    }

    internal fun takePicture() {
        mCameraView?.captureImage()
        mediaPlayer?.start()
    }

    internal fun onShotImageClick(k: Int) {
        // Taps on slots that have no image yet are ignored; with two images, tapping slot 3
        // returns at once.
        if (mImages.size <= k) {
            return
        }
        for (i in mImageViews.indices) {
            val imageView = mImageViews[i]
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The selected thumbnail is raised to elevation 8 and framed with the border
                // drawable, and every other slot goes back to flat and plain.
                imageView.translationZ = if (k == i) 8f else 0f
            }
            val parent = imageView.parent as? LinearLayout
            parent?.background = getDrawable(if (k == i) R.drawable.image_shot_border else R.drawable.image_shot)
        }

        // This position is what the Done handler reads to choose the accepted image.
        mSelectedImagePos = k
        val data = mImages[k]
        val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(data))
        mSelectedImage?.setImageBitmap(bitmap)
        mSelectedImage?.visibility = View.VISIBLE
    }

    /**
     * Decodes the JPEG and shows it in the given thumbnail; slot must be below the four-slot
     * thumbnail count.
     */
    internal fun setImageToSlot(slot: Int, imageData: ByteArray) {
        val bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(imageData))
        mImageViews[slot].setImageBitmap(bitmap)
    }
}
