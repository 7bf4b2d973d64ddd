/*
 * Simulates the Android side around MainActivity for Robolectric tests. Launch creates the
 * manifest's providers, declares a front camera, resolves the start intent and brings the activity
 * to resumed. FinishLoad and navigate then call the WebView's own client the way a real WebView
 * would. All state lives in Robolectric's shadows and the paused main looper, so after anything
 * that posts work, callers run idle or settle to let the queued tasks execute.
 */
package hu.lanmenix.app

import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import java.time.Duration

/**
 * Plays the parts that Android and the page play around the app under Robolectric: the manifest's
 * content providers, a device with a front camera, the launcher's (or a VIEW/RM_PUSH) intent, the
 * WebView finishing a load and the page navigating to a URL.
 */
object Host {

    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        // Each provider the package declares is built and created from its ProviderInfo before the
        // activity starts. A provider class that cannot be loaded makes Class.forName throw.
        pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // The device: one front-facing camera.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val start = intent ?: pm.getLaunchIntentForPackage(app.packageName)!!
        // The start intent is resolved against the package manager and given an explicit
        // component. A VIEW intent must therefore match an activity of the app, or the !! throws.
        val target = pm.resolveActivity(start, 0)!!.activityInfo
        start.component = ComponentName(target.packageName, target.name)
        // Setup takes the activity through create, start, postCreate, resume and visible, so the
        // returned controller holds a resumed MainActivity.
        return Robolectric.buildActivity(MainActivity::class.java, start).setup()
    }

    fun webView(activity: MainActivity): WebView = activity.mWebView!!

    fun loadedUrl(activity: MainActivity): String? = shadowOf(webView(activity)).lastLoadedUrl

    fun lastJs(activity: MainActivity): String? = shadowOf(webView(activity)).lastEvaluatedJavascript

    /** The WebView finishing the load the app asked for. */
    fun finishLoad(activity: MainActivity) {
        val view = webView(activity)
        // OnPageFinished gets the URL last passed to loadUrl. Idle(2000) then runs the main-looper
        // tasks posted up to two seconds ahead.
        shadowOf(view).webViewClient.onPageFinished(view, loadedUrl(activity))
        idle(2000)
    }

    /** The page navigating to a URL; one the app does not take loads in the WebView. */
    fun navigate(activity: MainActivity, url: String): Boolean {
        val view = webView(activity)
        val uri = Uri.parse(url)
        val handled = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = uri
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // As a real WebView does, a URL the client does not claim is loaded. The return value
        // tells callers whether the app took the URL.
        if (!handled) view.loadUrl(url)
        idle()
        return handled
    }

    fun nativeCall(activity: MainActivity, path: String) = navigate(activity, "https://$REALME_HOST/native_call/$path")

    /** Runs the main loop for about two seconds while the app's background work (Firebase) answers. */
    fun settle() {
        repeat(20) {
            // The real sleep gives background threads time to answer while idle moves the looper
            // clock 100 ms. Twenty rounds make about two seconds of each.
            Thread.sleep(100)
            idle(100)
        }
    }

    fun idle(millis: Long = 0) {
        // IdleFor advances the paused looper's clock and runs every task due by then. With 0 it
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
