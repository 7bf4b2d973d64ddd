/*
 * Hosts a WebView web app and the native screens it drives, with this one activity acting as the
 * hub. Pages reach native code through /native_call URLs and a JavaScript interface, both handed
 * to WebToNativeBridge, while native events flow back to the page through NativeToWebBridge.
 * Overlay fragments (splash, camera, video call) replace the WebView one at a time via
 * showFragmentOverlay and hideFragmentOverlay, tracked in mActiveFragment. Push messages that
 * arrive before the page has finished loading are held in mNotification until setInitialized
 * delivers them.
 */
package hu.lanmenix.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.esafirm.imagepicker.features.ImagePicker
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import hu.lanmenix.app.camera.CameraFragment
import hu.lanmenix.app.camera.CameraFragmentDelegate
import hu.lanmenix.app.firebase.RealMeFirebaseMessagingService
import hu.lanmenix.app.splash.SplashFragment
import hu.lanmenix.app.splash.SplashFragmentDelegate
import hu.lanmenix.app.utils.ImageUtils
import hu.lanmenix.app.videocall.VideoCallFragment
import hu.lanmenix.app.videocall.VideoCallFragmentDelegate
import java.io.File
import java.util.Timer
import java.util.TimerTask
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

const val  RC_VIDEO_APP_PERM: Int = 124
/**
 * Selects which REALME_CONFIG entry builds the server URL; only this file can change it, and the
 * values below read it once when they are initialized.
 */
var REALME_ENV: String = "prod"
    private set

/**
 * Per-environment protocol, host and port, keyed by the REALME_ENV name.
 */
val REALME_CONFIG: HashMap<String, HashMap<String, String>> = hashMapOf(
        "devuser_xdevnet" to hashMapOf(
              "PROTO" to "http",
                "HOST" to "192.168.1.223",
                "PORT" to "3000"
        ),
        "devuser_androidap" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging1.example",
                "PORT" to "443"
        ),
        "otherdev" to hashMapOf(
              "PROTO" to "http",
                "HOST" to "192.168.0.12",
                "PORT" to "3000"
        ),
        "qa" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging1.example",
                "PORT" to "443"
        ),
        "staging" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "staging2.example",
                "PORT" to "443"
        ),
        "prod" to hashMapOf(
              "PROTO" to "https",
                "HOST" to "service.example",
                "PORT" to "443"
        )
)

val REALME_HOST = REALME_CONFIG[REALME_ENV]?.get("HOST") ?: "localhost"
val REALME_PORT = REALME_CONFIG[REALME_ENV]?.get("PORT") ?: "3000"
val REALME_URL = (REALME_CONFIG[REALME_ENV]?.get("PROTO") ?: "http") + "://" + REALME_HOST + ":" + REALME_PORT

class MainActivity : AppCompatActivity(),
    SplashFragmentDelegate,
    CameraFragmentDelegate,
    VideoCallFragmentDelegate,
    IncomingCallWidgetDelegate,
    NotificationWidgetDelegate {

    var mWebView: WebView? = null

    private var mWebToNative: WebToNativeBridge? = null
    var mNativeToWeb: NativeToWebBridge? = null

    /**
     * The single overlay fragment on screen, or null when the WebView is showing;
     * presentingFragment and onBackPressed test it.
     */
    var mActiveFragment: AttachableFragment? = null
    var mOverlayContainer: FrameLayout? = null

    private var mIncomingCall: IncomingCallWidget? = null
    private var mNotificationUI: NotificationWidget? = null

    /**
     * Started by reload and cancelled when a page containing REALME_HOST finishes loading;
     * otherwise after 15 seconds the splash is told to show its timeout.
     */
    var loadTimer: Timer? = null
    /**
     * Set by onReceivedError and reset by reload; passed to SplashFragment.showTimeout when the
     * load timer fires.
     */
    var loadError: Boolean = false

    /**
     * Becomes true once the page has loaded; before that, push messages are stored instead of
     * sent.
     */
    var mInitialized: Boolean = false
    /**
     * Set when the activity was launched by an RM_PUSH intent, so that push is replayed two
     * seconds after the page loads.
     */
    var handlePushActivationOnLoaded: Boolean = false

    /**
     * Delivers the push message stored before the page finished loading, if there is one.
     */
    fun setInitialized() {
        this.mInitialized = true
        this.mNotification?.let {
            this.mNativeToWeb?.invokeDidReceivePushNotification(it)
        }
    }

    /**
     * Resets the error flag, shows the splash (unless another overlay is up), starts the load and
     * arms a 15-second timer that, if the splash is still the active fragment, tells it to show
     * the timeout.
     */
    fun reload(url: String) {

        this.loadError = false
        this.showSplashFragment()

        this.mWebView?.loadUrl(url)

        this.loadTimer = Timer()
        this.loadTimer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so fragment access is moved to the UI
                // thread.
                runOnUiThread(Runnable {
                    val frag = mActiveFragment
                    if (frag is SplashFragment) {
                        frag.showTimeout(loadError)
                    }
                })
            }
        }, 15 * 1000)
    }

    fun presentingFragment(): Boolean = mActiveFragment != null

    fun cameraFragment(): CameraFragment? {
        return mActiveFragment as? CameraFragment
    }

    fun videoCallFragment(): VideoCallFragment? {
        return mActiveFragment as? VideoCallFragment
    }

    /**
     * URL for the next load; onCreate and onNewIntent set it from a VIEW intent, load it, then
     * reset it to REALME_URL, so a later retryLoad loads the base URL.
     */
    private var mURLToLoad: String = REALME_URL
    /**
     * Cleared while the image picker is open so the stop and restart it causes are not reported to
     * the page; onRestart sets it back.
     */
    private var mConsiderLifecycle: Boolean = true
    /**
     * Latest push message received before the page finished loading.
     */
    private var mNotification: String? = null

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are not
     * received.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            intent?.extras?.let {

                val message = it.getString(RealMeFirebaseMessagingService.MESSAGE)

                if (mInitialized) {
                    mNativeToWeb?.invokeDidReceivePushNotification(message)
                } else {
                    mNotification = message
                }
            }
        }
    }

    /**
     * Returns whether Play Services is usable; on a user-resolvable error it also shows the
     * library's error dialog. onCreate ignores the returned value.
     */
    private fun checkGooglePlayServicesAvailable(): Boolean {
        val playServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)
        if (playServicesAvailability == ConnectionResult.SUCCESS) {
            return true
        } else {
            val errorString = GoogleApiAvailability.getInstance().getErrorString(playServicesAvailability)
            Log.e("RealMe", "Google Play Services not available: " + errorString)
            if (GoogleApiAvailability.getInstance().isUserResolvableError(playServicesAvailability)) {
                val errorDialog =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, playServicesAvailability, 1)
                errorDialog?.show()
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(R.style.RealMeTheme)
        super.onCreate(savedInstanceState)

        this.checkGooglePlayServicesAvailable()
        // requestWindowFeature has to run before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        this.lockOrientation()

        setContentView(R.layout.activity_main)

        // Notification channels exist only from Android O; this one uses low importance and shows
        // a badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_name)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            mChannel?.setShowBadge(true)

            notificationManager?.createNotificationChannel(mChannel)

        }

        if (this.intent.extras != null) {

            for (key in this.intent.extras?.keySet() ?: setOf()) {
                Log.d("MainActivity", "Key: $key Value: ${this.intent.extras?.get(key)}")
            }
        }

        this.requestPermissions()

        WebView.setWebContentsDebuggingEnabled(true)

        mWebView = findViewById(R.id.activity_main_webview)

        // mWebView!! relies on the layout containing activity_main_webview.
        mNativeToWeb = NativeToWebBridge(mWebView!!)
        mWebToNative = WebToNativeBridge(this@MainActivity)

        val incomingCall = findViewById<View>(R.id.incoming_call_overlay)
        mIncomingCall = IncomingCallWidget(incomingCall)

        val notificationUI = findViewById<View>(R.id.notification_overlay)
        mNotificationUI = NotificationWidget(notificationUI)

        mOverlayContainer = findViewById(R.id.activity_main_overlay_container)

        // Camera permission and WebView setup run only on a fresh start, not when the activity is
        // recreated from saved state.
        if (savedInstanceState == null) {
            this.requestCameraPermission()
            this.setupWebView()
        }

        val action = this.intent?.action

        // A VIEW intent can deep-link into a page on REALME_HOST; an RM_PUSH launch defers its
        // push until the page loads.
        if (action == Intent.ACTION_VIEW) {
            this.mURLToLoad = viewIntentUrl(this.intent?.data)
        } else if ("RM_PUSH" == action) {
            this.handlePushActivationOnLoaded = true
        }

        this.reload(this.mURLToLoad)
        this.mURLToLoad = REALME_URL
    }

    private var mChannel: NotificationChannel? = null

    /**
     * Accepts the link only if its host equals REALME_HOST and its scheme is http or https in any
     * case; an ftp link, a null Uri or another host all fall back to REALME_URL.
     */
    private fun viewIntentUrl(data: Uri?): String {
        val scheme = data?.scheme?.toLowerCase()
        return if (data != null && data.host == REALME_HOST && (scheme == "https" || scheme == "http")) {
            data.toString()
        } else {
            REALME_URL
        }
    }

    /**
     * Handles intents delivered to the running activity: a VIEW link reloads right away, and an
     * RM_PUSH push goes to the page at once without waiting for a page load.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val action = intent?.action
        if (action == Intent.ACTION_VIEW) {
            this.mURLToLoad = viewIntentUrl(intent?.data)
            this.reload(this.mURLToLoad)
            this.mURLToLoad = REALME_URL
        } else if ("RM_PUSH" == action) {
            this.handlePushActivation(intent!!)
        }
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(receiver, IntentFilter(RealMeFirebaseMessagingService.NOTIFICATION))
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onStop() {
        super.onStop()
        if (mConsiderLifecycle) {
            mNativeToWeb?.invokeDidEnterBackground()
        }
    }

    override fun onRestart() {
        super.onRestart()
        if (mConsiderLifecycle) {
            mNativeToWeb?.invokeWillEnterForeground()
        }
        mConsiderLifecycle = true
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The WebView's history is saved with the activity state and restored below.
        this.mWebView?.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        this.mWebView?.restoreState(savedInstanceState)
    }

    /**
     * Back first closes any overlay (hanging up a video call if that is the overlay), then steps
     * back in WebView history, and only then leaves the activity.
     */
    override fun onBackPressed() {
        if (mActiveFragment != null) {
            val videoCallFragment = mActiveFragment as? VideoCallFragment
            videoCallFragment?.hangUp()
            hideFragmentOverlay()
        } else if (mWebView?.canGoBack() == true) {
            this.mWebView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Picked images are read from disk, passed through ImageUtils.resize, turned into JPEG data
     * URLs without line wraps or padding, and sent to the page in one rm_didPickFiles call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            val encodedImages = mutableListOf<String>()

            val images = ImagePicker.getImages(data)
            images.forEach {
                val path = it.path
                val bytes = File(path).readBytes()
                val encoded =
                    "data:image/jpeg;base64," + Base64.encodeToString(ImageUtils.resize(bytes), Base64.NO_CLOSE or Base64.NO_WRAP or Base64.NO_PADDING)
                encodedImages.add(encoded)
            }
            this.mNativeToWeb?.invokeDidPick(images = encodedImages)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the JSON by string concatenation from the intent, sourceId and feed extras, marked
     * foreground false; for example intent chat, sourceId 7 and feed f give {"foreground":"false",
     * "data": {"intent": "chat", "sourceId": "7", "feed": "f"}}. A missing extra appears as null
     * inside the quotes.
     */
    fun handlePushActivation(intent: Intent) {
        val data = "{\"intent\": \"" + intent.getStringExtra("intent") + "\", \"sourceId\": \"" + intent.getStringExtra("sourceId") + "\", \"feed\": \"" + intent.getStringExtra("feed") + "\"}"
        val msg = "{\"foreground\":\"false\", \"data\": " + data + "}"
        mNativeToWeb?.invokeDidReceivePushNotification(msg)
    }

    /**
     * Asks for camera and storage together, but only when the camera permission is not yet
     * granted.
     */
    private fun requestCameraPermission() {
        val cameraResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (cameraResult != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, permissions, 1001)
        }
    }

    /**
     * Web console output goes to logcat, and media permission requests are granted on the UI
     * thread only when the origin host is REALME_HOST; any other origin is denied.
     */
    private fun chromeClient(): WebChromeClient {
        return object : WebChromeClient() {

            override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
                val msg = String.format("%s @ %d: %s", cm.message(), cm.lineNumber(), cm.sourceId())
                Log.d("MainActivity", msg)
                return true
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread(Runnable {
                    if (request?.origin?.host == REALME_HOST) request?.grant(request.resources) else request?.deny()
                })
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                return true
            }

        }
    }

    /**
     * Intercepts navigations: any other host returns false so the WebView loads it normally. A
     * REALME_HOST path starting with /native_call has its prefix stripped, so /native_call/foo
     * becomes foo, and goes to WebToNativeBridge; it then returns true so no navigation happens.
     */
    fun _handleRequest(url: Uri?): Boolean {
        var handled = false

        if (url?.host != REALME_HOST) return false

        when {

            url?.path?.startsWith("/native_call") == true -> {
                val callUrl = url.path!!.replace("/native_call/", "")
                mWebToNative?.handleNativeCall(callUrl)
                handled = true
            }
        }

        return handled
    }

    private fun webViewClient(): WebViewClient {
        return object : WebViewClient() {

            /**
             * Only finished loads whose URL contains REALME_HOST stop the timeout and mark the
             * page initialized. Two seconds later, a pending push launch is replayed and the
             * overlay is hidden.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                if (url?.contains(REALME_HOST) == true) {
                    loadTimer?.cancel()
                    setInitialized()
                    Handler().postDelayed({
                        if (handlePushActivationOnLoaded) {
                            handlePushActivation(intent)
                        }
                        hideFragmentOverlay()
                    }, 2000)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Any failed resource sets loadError, not only the main page.
                loadError = true
            }

            /**
             * Both overloads route to _handleRequest: the request form on Lollipop and newer, the
             * string form before that.
             */
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return _handleRequest(request?.url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return _handleRequest(Uri.parse(url))
            }
        }
    }

    /**
     * Enables JavaScript and DOM storage, disables caching and zoom, adds an app marker to the
     * user agent, and exposes an object named Android to page scripts before installing the
     * WebViewClient.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {

        this.mWebView?.webChromeClient = chromeClient()

        this.mWebView?.settings?.apply {
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            setAppCacheEnabled(false)
            domStorageEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            allowUniversalAccessFromFileURLs = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            userAgentString = userAgentString + " RealMeAndroid1.1.x"
        }

        this.mWebView?.run {
            // Page scripts call Android.webToNative(path); the /native_call/ prefix is removed
            // here just as in _handleRequest.
            addJavascriptInterface(object {
                private var mContext: Context = this@MainActivity

                @JavascriptInterface
                fun webToNative(callUrl: String?) {
                    mWebToNative?.handleNativeCall(callUrl?.replace("/native_call/", ""))
                }

                @JavascriptInterface
                fun onError(error: String) {
                    throw Error(error)
                }

            }, "Android")
        }

        this.mWebView?.webViewClient = this.webViewClient()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Requests internet, camera and microphone under RC_VIDEO_APP_PERM; EasyPermissions calls this
     * again once all are granted, and it then does nothing.
     */
    @AfterPermissionGranted(RC_VIDEO_APP_PERM)
    private fun requestPermissions() {
        val perms = arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (!EasyPermissions.hasPermissions(this, *perms)) {
            EasyPermissions.requestPermissions(this, "This app needs access to your camera and mic to make video calls", RC_VIDEO_APP_PERM, *perms)
        }
    }

    // delegate: when a new picture is taken

    override fun cameraCaptureDidFinish(mode: String, imageData: List<ByteArray>) {
        // Each captured image becomes a JPEG data URL without line wraps or padding, sent together
        // with the capture mode.
        val encodedImages = imageData.map {
            "data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_CLOSE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
        mNativeToWeb?.invokeDidCapture(mode, encodedImages)
    }

    // delegate: when video call should begin

    override fun videoCallShouldBegin(userId: String) {
        mNativeToWeb?.invokeRequestVideoCall(userId)
    }

    /**
     * Runs on the UI thread. An open overlay is closed via onBackPressed, which also hangs up a
     * video-call fragment, before the page is told to hang up.
     */
    override fun videoCallShouldEnd(userId: String, sessionId: String, token: String) {
        runOnUiThread {
            if (presentingFragment()) onBackPressed()
            hideIncomingCallPopup()
            mNativeToWeb?.invokeHangupVideoCall(userId, sessionId, token)
        }
    }

    // delegate: did handle incoming call

    override fun didRejectIncomingCall() {
        // Each incoming-call choice hides the popup and reports the choice to the page.
        hideIncomingCallPopup()
        mNativeToWeb?.invokeDidRejectVideoCall()
    }

    override fun didAcceptIncomingCall() {
        hideIncomingCallPopup()
        mNativeToWeb?.invokeDidAcceptVideoCall()
    }

    override fun didIgnoreIncomingCall() {
        hideIncomingCallPopup()
        mNativeToWeb?.invokeDidIgnoreVideoCall()
    }

    /**
     * Shows the popup and restarts its 30-second ignore timer; the delegate is assigned again on
     * each call.
     */
    fun showIncomingCallPopup(name: String) {
        runOnUiThread {
            mIncomingCall?.rootView?.visibility = View.VISIBLE
            mIncomingCall?.updateData(name = name)
            mIncomingCall?.delegate = this
        }
    }

    fun hideIncomingCallPopup() {
        runOnUiThread {
            this.mIncomingCall?.rootView?.visibility = View.GONE
        }
    }

    /**
     * Swaps the WebView for the overlay container and replaces any current fragment with the new
     * one in a single transaction. The callback runs once the fragment is attached, after its view
     * is brought to the front.
     */
    private fun showFragmentOverlay(fragment: AttachableFragment, callback: (() -> Unit)?) {
        runOnUiThread {
            this.mWebView?.visibility = View.GONE
            this.mOverlayContainer?.visibility = View.VISIBLE

            val oldFragment = this.mActiveFragment

            this.mActiveFragment = fragment

            val transaction = supportFragmentManager.beginTransaction()

            if (oldFragment != null) {
                transaction.remove(oldFragment)
            }

            transaction.add(R.id.activity_main_overlay_container, fragment)
            transaction.commit()

            this.mActiveFragment?.runOnAttach {
                this@MainActivity.mActiveFragment?.view?.bringToFront()
                callback?.invoke()
            }
        }
    }

    /**
     * Removes the overlay with commitAllowingStateLoss so this can still run after state is saved,
     * then shows the WebView again. With no overlay it only toggles visibility.
     */
    fun hideFragmentOverlay() {

        this.mActiveFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }

        this.mOverlayContainer?.visibility = View.GONE
        this.mActiveFragment = null
        this.mWebView?.visibility = View.VISIBLE
    }

    /**
     * If a camera overlay is already up, the callback runs at once and the new mode is not
     * applied.
     */
    fun showCameraFragment(mode: String, callback: (() -> Unit)? = null) {
        if (cameraFragment() != null) {
            callback?.invoke()
            return
        }
        val cameraFragment = CameraFragment()
        cameraFragment.mode = mode
        cameraFragment.delegate = this

        showFragmentOverlay(cameraFragment, callback)
    }

    /**
     * Clears mConsiderLifecycle before launching the picker. The picker allows at most 10 images,
     * and they come back through onActivityResult.
     */
    fun showImagePicker() {
        mConsiderLifecycle = false

        ImagePicker
            .create(this)
            .showCamera(false)
            .includeVideo(false)
            .limit(10)
            .theme(R.style.RealmeImagePickerTheme)
            .start()
    }

    /**
     * Reuses an existing video fragment: once it is attached the callback runs, and when this side
     * is calling (join false) the call starts. Otherwise a new fragment is created with caller =
     * !join; after attachment a joining side tells the page it is ready, and a calling side starts
     * the call.
     */
    fun showVideoCallFragment(name: String, userId: String, join: Boolean, callback: (() -> Unit)? = null) {
        if (videoCallFragment() != null) {
            this.videoCallFragment()?.runOnAttach {
                callback?.invoke()
                if (!join) {
                    this@MainActivity.videoCallFragment()?.initiateCall()
                }
            }
            return
        }

        val videoCallFragment = VideoCallFragment()

        videoCallFragment.name = name
        videoCallFragment.userId = userId
        videoCallFragment.caller = !join
        videoCallFragment.delegate = this

        showFragmentOverlay(videoCallFragment) {
            if (join) {
                this.mNativeToWeb?.invokeDidPrepareForCall()
            } else {
                videoCallFragment.initiateCall()
            }
        }
    }

    /**
     * Skips when any overlay is showing, so the splash never replaces a camera or video screen.
     */
    fun showSplashFragment(callback: (() -> Unit)? = null) {
        if (presentingFragment()) return

        val splashFragment = SplashFragment()
        splashFragment.delegate = this
        showFragmentOverlay(splashFragment, callback)
    }

    fun hideSplashFragment() {
        hideFragmentOverlay()
    }

    // notification

    fun showNotification(name: String, message: String, payload: String) {
        // Shows the banner and restarts its 5-second timeout.
        runOnUiThread {

            this.mNotificationUI?.rootView?.visibility = View.VISIBLE
            this.mNotificationUI?.updateData(name, message, payload)
            this.mNotificationUI?.delegate = this
        }
    }

    private fun hideNotification() {
        runOnUiThread {
            this.mNotificationUI?.rootView?.visibility = View.GONE
        }
    }


    /**
     * Tapping the banner hides it and forwards its payload to the page; a timeout only hides it.
     */
    override fun didAcceptNotification(payload: String) {
        hideNotification()
        mNativeToWeb?.invokeDidActivatePushNotification(payload)
    }

    override fun didTimeoutNotification(payload: String) {
        hideNotification()
    }

    private fun lockOrientation() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun unlockOrientation() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Splash retry: reloads mURLToLoad, which onCreate has reset to REALME_URL.
     */
    override fun retryLoad() {
        reload(mURLToLoad)
    }
}
