/*
 * Tests how pushes and notification calls travel between Firebase, the system tray and the page.
 * Push runs a freshly created RealMeFirebaseMessagingService on one RemoteMessage, appInFront sets
 * the importance ActivityManager reports for the app's process, and notifications reads what
 * NotificationManager holds. Tests compare Host.lastJs with the exact script the page should get,
 * and lastJs stays null until some script has been evaluated.
 */
package hu.lanmenix.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import hu.lanmenix.app.firebase.RealMeFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private lateinit var launched: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        launched = Host.launch()
        activity = launched.get()
    }

    private fun push(vararg data: Pair<String, String>) {
        // A new service is built for each message, and idle then runs whatever the service posted
        // to the main thread.
        val service = Robolectric.buildService(RealMeFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("app@gcm.googleapis.com").setData(mapOf(*data)).build())
        Host.idle()
    }

    private fun appInFront(front: Boolean) {
        // This process list replaces whatever the shadow held, so the app sees only its own
        // process, with the chosen importance.
        val process = RunningAppProcessInfo(activity.packageName, 1, null)
        process.importance = if (front) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    private fun pageGotPush(json: String) =
        "window.rm_didReceivePushNotification && window.rm_didReceivePushNotification(\"" + json.replace("\"", "\\\"") + "\");"

    @Test
    fun presentNotificationShowsABannerThatATapOrFiveSecondsHide() {
        Host.finishLoad(activity)
        val banner = activity.findViewById<View>(R.id.notification_overlay)
        Host.nativeCall(activity, "present_notification/Anna/Szia!/chat-7")
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Anna", activity.findViewById<TextView>(R.id.notification_name).text.toString())
        assertEquals("Szia!", activity.findViewById<TextView>(R.id.notification_message).text.toString())
        // A tap hides the banner and hands the notification's id to the page.
        banner.performClick()
        Host.idle()
        assertEquals(View.GONE, banner.visibility)
        assertEquals("window.rm_didActivatePushNotification && window.rm_didActivatePushNotification(\"chat-7\");", Host.lastJs(activity))

        // Worked timing: the second banner still shows at 4.9 s and is gone by 5.1 s. LastJs still
        // holds the earlier activation, so timing out sends nothing to the page.
        Host.idle(5000)
        Host.nativeCall(activity, "present_notification/Béla/Hívás/call-1")
        Host.idle(4900)
        assertEquals(View.VISIBLE, banner.visibility)
        Host.idle(200)
        assertEquals(View.GONE, banner.visibility)
        assertEquals("window.rm_didActivatePushNotification && window.rm_didActivatePushNotification(\"chat-7\");", Host.lastJs(activity))
    }

    @Test
    fun tokenCallsAnswerWithoutATokenHere() {
        Host.finishLoad(activity)
        Host.nativeCall(activity, "register_pn_for/u42")
        // Without a Firebase token here, registration reports a failure with its message and the
        // user id. Settle gives the token lookup two seconds.
        Host.settle()
        assertEquals("window.rm_didFailToRegisterForPushNotifications && window.rm_didFailToRegisterForPushNotifications(\"No token available\",\"u42\");", Host.lastJs(activity))

        val android = shadowOf(Host.webView(activity)).getJavascriptInterface("Android")
        // The JavaScript interface route answers a token request with an empty token.
        android.javaClass.getMethod("webToNative", String::class.java).invoke(android, "/native_call/provide_pn_token")
        assertEquals("window.rm_token && window.rm_token(\"\");", Host.lastJs(activity))
    }

    @Test
    fun setBadgePostsANumberedNotificationOnTheAppsChannel() {
        Host.nativeCall(activity, "set_badge/7")
        val badge = notifications().single()
        assertEquals(7, badge.number)
        // The badge's channel is checked against both the string resource and the literal id, so
        // the two must stay equal.
        assertEquals(activity.getString(R.string.default_notification_channel_id), badge.channelId)
        assertEquals("realme_channel", badge.channelId)
    }

    @Test
    fun consumingAChannelRemovesOnlyItsNotifications() {
        appInFront(false)
        // The app counts as behind, so each push posts a notification. Each notification's group
        // is the package name followed by its channelId, e.g. hu.lanmenix.appfeed for feed.
        push("channelId" to "chat", "title" to "Anna", "body" to "Szia!")
        Thread.sleep(1100)
        push("channelId" to "feed", "title" to "Hír", "body" to "Új bejegyzés")
        Thread.sleep(1100)
        push("channelId" to "call", "title" to "Béla", "body" to "Hívás")
        assertEquals(3, notifications().size)

        // A native call consumes one channel's notifications, and a push carrying consume does the
        // same for another channel.
        Host.nativeCall(activity, "consume_notification_by_channel_id/chat")
        assertEquals(setOf("hu.lanmenix.appfeed", "hu.lanmenix.appcall"), notifications().map { it.group }.toSet())
        push("consume" to "call")
        assertEquals(listOf("hu.lanmenix.appfeed"), notifications().map { it.group })
    }

    @Test
    fun pushInFrontReachesThePageAsItCameOnceThePageIsReady() {
        appInFront(true)
        push("title" to "Anna")
        // While the page has not finished loading, an in-front push is held back: no script is
        // sent and no notification is posted.
        assertNull(Host.lastJs(activity))
        assertEquals(0, notifications().size)
        Host.finishLoad(activity)
        // After the load, the held push reaches the page with foreground "true" and all its data
        // keys. A later push goes straight through.
        assertEquals(pageGotPush("{\"foreground\":\"true\",\"data\":{\"title\":\"Anna\"}}"), Host.lastJs(activity))

        push("feed" to "news")
        assertEquals(pageGotPush("{\"foreground\":\"true\",\"data\":{\"feed\":\"news\"}}"), Host.lastJs(activity))
    }

    @Test
    fun pushBehindPostsANotificationWhoseTapHandsItToThePage() {
        Host.finishLoad(activity)
        appInFront(false)
        push("channelId" to "chat", "title" to "Anna", "body" to "Szia!", "intent" to "open_chat", "sourceId" to "42", "feed" to "")
        // When the app is behind, the push becomes a notification on realme_channel instead of a
        // script.
        val posted = notifications().single()
        assertEquals("realme_channel", posted.channelId)
        assertEquals("Anna", posted.extras.getString("android.title"))
        assertNull(Host.lastJs(activity))
        assertFalse(posted.suppressAlertingDueToGrouping())

        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(activity.componentName, tap.component)
        // The tap's intent is delivered to the running activity. The page then gets foreground
        // "false" with only intent, sourceId and feed, keeping the empty feed, in a spaced JSON
        // layout unlike the in-front one.
        launched.newIntent(tap)
        assertEquals(pageGotPush("{\"foreground\":\"false\", \"data\": {\"intent\": \"open_chat\", \"sourceId\": \"42\", \"feed\": \"\"}}"), Host.lastJs(activity))

        // A later notification's tap carries its own push, not the earlier one's.
        push("channelId" to "chat", "title" to "Béla", "intent" to "open_feed")
        val later = notifications().first { it.extras.getString("android.title") == "Béla" }
        // Each notification's content intent carries its own push's extras, not those of an
        // earlier push.
        assertEquals("open_feed", shadowOf(later.contentIntent).savedIntent.getStringExtra("intent"))
    }

    @Test
    fun rmPushIntentAtStartReachesThePageAfterItLoads() {
        // An RM_PUSH start carries the same three extras, which are held until the first page load
        // finishes.
        val intent = Intent("RM_PUSH").putExtra("intent", "open_feed").putExtra("sourceId", "9").putExtra("feed", "news")
        val started = Host.launch(intent).get()
        assertNull(Host.lastJs(started))
        Host.finishLoad(started)
        assertEquals(pageGotPush("{\"foreground\":\"false\", \"data\": {\"intent\": \"open_feed\", \"sourceId\": \"9\", \"feed\": \"news\"}}"), Host.lastJs(started))
    }
}
