/*
 * Tests the WebView shell around the page: load notices and retry, deep links, lifecycle calls to
 * the page, back handling, the two native-call routes, open_url, reload and the WebView's camera
 * permission. Each test launches a fresh MainActivity and keeps its controller, so lifecycle steps
 * and new intents can be driven. Results are read from the WebView shadow, the overlay fragment
 * and the shown dialogs.
 */
package hu.lanmenix.app

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import hu.lanmenix.app.splash.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.InvocationTargetException

@RunWith(RobolectricTestRunner::class)
class WebShellTest {

    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        launched = Host.launch()
        activity = launched.get()
    }

    /** The last notice over this activity (load timers of earlier tests' activities show theirs too). */
    private fun notice() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { dialog ->
        generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }

    private fun dialogMessage() = shadowOf(notice()).message.toString()

    @Test
    fun slowLoadShowsANoticeAndAFailedOneOffersRetry() {
        // The waits are real sleeps followed by an idle, so the slow-load notice is looked for
        // about 14.5 s of wall-clock time after the reload.
        Thread.sleep(1000)
        Host.nativeCall(activity, "reload_page")
        Thread.sleep(14500)
        Host.idle()
        assertTrue(dialogMessage(), dialogMessage().contains("több időt"))

        Host.webView(activity).loadUrl("about:blank")
        // A load error with a null request and error still brings up the error notice, and its
        // positive button retries.
        shadowOf(Host.webView(activity)).webViewClient.onReceivedError(Host.webView(activity), null, null)
        Thread.sleep(1500)
        Host.idle()
        val error = notice()
        assertTrue(dialogMessage().contains("hiba történt"))
        assertEquals("Újra", error.getButton(DialogInterface.BUTTON_POSITIVE).text)
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // Retry loads the app's URL again and puts the splash back over it.
        assertEquals(REALME_URL, Host.loadedUrl(activity))
        assertTrue(activity.mActiveFragment is SplashFragment)
    }

    @Test
    fun deepLinksLoadTheirUrlOnlyOnTheAppsHost() {
        val link = "https://$REALME_HOST/some/path"
        // A VIEW intent at launch loads the link itself.
        assertEquals(link, Host.loadedUrl(Host.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()))

        // A link keeps its own URL only if it is http or https, in any letter case, on exactly the
        // app's host. Another host, a subdomain of it, or another scheme loads REALME_URL instead.
        val cases = mapOf(
            "http://$REALME_HOST/a?b=c" to "http://$REALME_HOST/a?b=c",
            "HTTPS://$REALME_HOST/x" to "HTTPS://$REALME_HOST/x",
            "https://other.example/x" to REALME_URL,
            "https://evil.$REALME_HOST/x" to REALME_URL,
            "ftp://$REALME_HOST/x" to REALME_URL
        )
        cases.forEach { (url, loaded) ->
            launched.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            assertEquals(url, loaded, Host.loadedUrl(activity))
        }
    }

    @Test
    fun backgroundAndForegroundReachThePageButNotAroundThePicker() {
        Host.finishLoad(activity)
        launched.pause().stop()
        assertEquals("window.rm_didEnterBackground && window.rm_didEnterBackground();", Host.lastJs(activity))
        launched.restart().start().resume()
        assertEquals("window.rm_willEnterForeground && window.rm_willEnterForeground();", Host.lastJs(activity))

        // Once the image picker has been shown, the next stop and start send neither background
        // nor foreground, so lastJs still holds the token answer. The cycle after that reports
        // backgrounding again.
        Host.nativeCall(activity, "show_image_picker")
        Host.nativeCall(activity, "provide_pn_token")
        launched.pause().stop().restart().start().resume()
        assertEquals("window.rm_token && window.rm_token(\"\");", Host.lastJs(activity))
        launched.pause().stop()
        assertEquals("window.rm_didEnterBackground && window.rm_didEnterBackground();", Host.lastJs(activity))
    }

    @Test
    fun backClosesTheOverlayThenGoesBackInTheWebViewThenLeaves() {
        // The first back press closes the splash overlay instead of leaving the app.
        activity.onBackPressed()
        assertNull(activity.mActiveFragment)
        assertFalse(activity.isFinishing)

        // With history in the WebView, back goes back there; only with no history does the
        // activity finish.
        shadowOf(Host.webView(activity)).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(Host.webView(activity)).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(Host.webView(activity)).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nativeCallsReachTheBridgeByBothRoutesAndOtherUrlsLoad() {
        Host.finishLoad(activity)
        assertTrue(Host.nativeCall(activity, "provide_pn_token"))
        assertEquals("window.rm_token && window.rm_token(\"\");", Host.lastJs(activity))

        val android = shadowOf(Host.webView(activity)).getJavascriptInterface("Android")
        // The JavaScript interface takes the same paths as the URLs, and reload_page brings the
        // splash back.
        android.javaClass.getMethod("webToNative", String::class.java).invoke(android, "/native_call/reload_page")
        Host.idle()
        assertTrue(activity.mActiveFragment is SplashFragment)
        try {
            // OnError is called by reflection, so the exception it rethrows arrives wrapped in
            // InvocationTargetException, with the page's message on its cause.
            android.javaClass.getMethod("onError", String::class.java).invoke(android, "page failed")
            throw AssertionError("onError must rethrow")
        } catch (e: InvocationTargetException) {
            assertEquals("page failed", e.cause?.message)
        }

        // Not native calls: a page on the app's host, and native_call on another host, load as usual.
        assertFalse(Host.navigate(activity, "https://$REALME_HOST/profile"))
        assertFalse(Host.navigate(activity, "https://other.example/native_call/reload_page"))
        assertEquals("https://other.example/native_call/reload_page", Host.loadedUrl(activity))
        // A call with the wrong number of parameters is taken but does nothing.
        Host.finishLoad(activity)
        // Two parameters are too few for present_notification: the URL is still taken, but the
        // banner stays hidden.
        assertTrue(Host.nativeCall(activity, "present_notification/only/two"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notification_overlay).visibility)
    }

    @Test
    fun openUrlStartsAnOutsideBrowserForTheDecodedUrl() {
        val url = "https://other.example/a?q=>>>??"
        val encoded = Base64.encodeToString(url.toByteArray(), Base64.NO_WRAP)
        // The URL is chosen so its base64 contains "/", which is sent as "-" to keep the value in
        // one path segment. The app turns it back before decoding, so the browser intent carries
        // the original URL.
        assertTrue(encoded.contains("/"))
        Host.nativeCall(activity, "open_url/" + encoded.replace("/", "-"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    @Test
    fun reloadPageLoadsTheAppAgainUnderTheSplash() {
        Host.finishLoad(activity)
        Host.navigate(activity, "https://$REALME_HOST/elsewhere")
        Host.nativeCall(activity, "reload_page")
        // After a page elsewhere, reload_page goes back to REALME_URL itself, under the splash.
        assertEquals(REALME_URL, Host.loadedUrl(activity))
        assertTrue(activity.mActiveFragment is SplashFragment)
    }

    @Test
    fun onlyTheAppsOwnPageIsGrantedCameraAndMicrophone() {
        val chrome = shadowOf(Host.webView(activity)).webChromeClient
        fun ask(origin: String): String {
            // Answer stays "none" if the chrome client neither grants nor denies the request.
            var answer = "none"
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<out String>?) { answer = "granted" }
                override fun deny() { answer = "denied" }
            })
            return answer
        }
        assertEquals("granted", ask("https://$REALME_HOST/"))
        assertEquals("denied", ask("https://other.example/"))
        // Only the app's own host is granted; a host that merely starts with it is denied.
        assertEquals("denied", ask("https://$REALME_HOST.other.example/"))
    }
}
