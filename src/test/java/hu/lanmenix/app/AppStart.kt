/*
 * Drives the app by hand from the command line and asserts nothing. It launches MainActivity
 * through Host, finishes the first page load, then feeds each space-separated path from the calls
 * property through the WebViewClient. After every step it prints the WebView's last loaded URL,
 * the overlay fragment, the last evaluated script and any activity the app started, so the output
 * traces how the app reacted.
 */
package hu.lanmenix.app

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): starts MainActivity as the launcher does,
 * or with a VIEW intent for -Durl, finishes the page load, passes each path of -Dcalls (separated
 * by spaces) through the app's WebViewClient and prints what the app does after each step.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val url = System.getProperty("url", "")
        val intent = if (url.isEmpty()) null else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Host.launch(intent).get()
        report(activity, "start")
        Host.finishLoad(activity)
        report(activity, "page finished")
        System.getProperty("calls", "").split(" ").filter { it.isNotEmpty() }.forEach {
            // A leading slash is dropped, so "/native_call/reload_page" and
            // "native_call/reload_page" reach the same URL on the app's host. Settle then gives
            // background work two seconds to answer.
            Host.navigate(activity, "https://$REALME_HOST/" + it.removePrefix("/"))
            Host.settle()
            report(activity, it)
        }
    }

    private fun report(activity: MainActivity, step: String) {
        val overlay = activity.mActiveFragment?.javaClass?.simpleName ?: "none"
        // Reading nextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity is reported once, at the first step after it was started.
        val started = shadowOf(activity).nextStartedActivity?.let { " | started: ${it.action} ${it.dataString ?: ""}" } ?: ""
        println("[$step] loaded: ${Host.loadedUrl(activity)} | overlay: $overlay | js: ${Host.lastJs(activity)}$started")
    }
}
