/*
 * Checks what a plain launcher start leaves behind: the Play services dialog, the notification
 * channel, the camera permission request, and the app URL loaded behind a splash with the WebView
 * hidden. Finishing the load must remove the splash overlay and show the WebView.
 */
package hu.lanmenix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import hu.lanmenix.app.splash.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherStartsTheShellUnderTheSplash() {
        val activity = Host.launch().get()

        // The test expects the app to show its Play services availability dialog, since none are
        // present here.
        assertNotNull("no Play services: their dialog", ShadowDialog.getLatestDialog())
        val channels = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(channels.getNotificationChannel("realme_channel"))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        assertEquals(REALME_URL, Host.loadedUrl(activity))
        assertTrue(activity.mActiveFragment is SplashFragment)
        assertEquals(View.GONE, Host.webView(activity).visibility)

        // Only the page-finished callback ends the splash; until it runs, the overlay stays.
        Host.finishLoad(activity)
        assertNull(activity.mActiveFragment)
        assertEquals(View.VISIBLE, Host.webView(activity).visibility)
    }
}
