/*
 * Routes slash-separated command paths from the web page to native Android actions.
 * handleNativeCall splits a path into a command name and parameters, checks the parameter count
 * for each command, and dispatches to a private handler or directly to MainActivity. Handlers that
 * touch views post their work with runOnUiThread. Results for the page go back through the
 * activity's mNativeToWeb object. The bridge keeps only two values of its own: the user id last
 * given for push registration and the caller id of the last incoming call.
 */
package hu.lanmenix.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.util.Date
import kotlin.text.Charsets

/**
 * Responsible for calling the native Android APIs from JS calls.
 */
class WebToNativeBridge(activity: MainActivity) {
    
    /**
     * Set by handleIncomingVideoCall each time an incoming call arrives, so it holds only the
     * latest caller.
     */
    private var mCallerUserId: String? = null
    /**
     * Set by handleRegisterPNFor before the token request starts, so a later registration
     * overwrites it.
     */
    private var mUserId: String? = null
    /**
     * Assigned in init from the constructor argument, so it is always initialized once
     * construction finishes.
     */
    internal lateinit var mActivity: MainActivity

    init {
        mActivity = activity
    }

    /**
     * Command names that handleNativeCall matches against the first path segment. The strings must
     * match exactly what the page sends.
     */
    object Schemes {
        object Notification {
            const val Register = "register_pn_for"
            const val Present = "present_notification"
            const val ProvideToken = "provide_pn_token"
            const val SetBadge = "set_badge"
            const val ConsumeNotificationToChannel = "consume_notification_by_channel_id"
        }

        object VideoCall {
            const val Start = "start_video_call"
            const val Prepare = "prepare_video_call"
            const val Incoming = "incoming_video_call"
            const val Finish = "finish_video_call"
            const val Dismiss = "dismiss_video_call"
        }

        object Camera {
            const val Pick = "show_image_picker"
            const val Show = "show_camera"
        }

        object General {
            const val OpenUrl = "open_url"
            const val ReloadPage = "reload_page"
        }
    }

    /**
     * Returns false for open_url, present_notification, finish_video_call, reload_page and unknown
     * commands. Every other path, including a parameter count the command rejects, returns true. A
     * wrong count makes the command do nothing.
     */
    fun handleNativeCall(fullPath: String?): Boolean {
        // Extract the function name and the params
        val pathComponents = fullPath?.split("/")
        // The first component is the function name
        val functionName = pathComponents?.get(0)
        // The rest is the params
        val pathParameters = pathComponents?.let { pathComponents.subList(1, it.size).joinToString("/") }
        // Example: "register_pn_for/abc" gives functionName "register_pn_for" and ["abc"].
        // "reload_page" or "reload_page/" gives an empty pathParameters and an empty list.
        // pathParameters is null only when fullPath is null.
        val eventParameters = pathParameters?.takeIf { it.isNotEmpty() }?.split("/") ?: emptyList()

        // break if no calls to make
        if (pathParameters == null) return true

        // Call the desired function, assisted with params
        when (functionName) {
            // Clearing component and selector leaves an implicit intent, resolved only by action,
            // URL and the browsable category.
            Schemes.General.OpenUrl -> { // Open the URL from the web page in an external app
                // The parameter is Base64 with "/" written as "-", because a raw "/" would be
                // split into extra parameters. The replace restores it before decoding.
                val url = Base64.decode(eventParameters[0].replace("-", "/"), Base64.DEFAULT).toString(Charsets.UTF_8)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                ContextCompat.startActivity(mActivity, intent, null)
                return false
            }
            Schemes.Notification.Register -> {  // Request PN registration
                if (eventParameters.isEmpty()) return true
                val userId = eventParameters[0]
                handleRegisterPNFor(userId)
            }
            Schemes.Notification.Present -> {  // Present a notification
                // Parameters are split on every "/", so a slash inside the title or body changes
                // the count. Such a call is ignored.
                if (eventParameters.size != 3) return true
                val title = eventParameters[0]
                val body = eventParameters[1]
                val data = eventParameters[2]

                handlePresentNotification(title, body, data)
                return false
            }
            Schemes.Notification.ProvideToken -> { // Token requested
                handleTokenRequest()
            }
            Schemes.Notification.SetBadge -> {  // Set app badge
                val badgeNumber = eventParameters[0].toInt()
                handleSetBadge(badgeNumber)
            }
            Schemes.Notification.ConsumeNotificationToChannel -> {  // Remove notification from SystemUI
                handleConsumeNotificationToChannel(eventParameters[0])
            }
            Schemes.VideoCall.Start -> {  // Start a video call
                if (eventParameters.size != 5) return true

                handleStartVideoCall(
                    apiKey = eventParameters[0],
                    sessionId = eventParameters[1],
                    token = eventParameters[2],
                    otherPartyName = eventParameters[3],
                    otherPartyId = eventParameters[4]
                )
            }
            Schemes.VideoCall.Prepare -> {  // Prepare the video call UI
                // The optional third parameter sets join. Only the exact text "true" gives true.
                // With just two parameters, join is false.
                if (eventParameters.size != 2 && eventParameters.size != 3) return true

                val otherPartyName = eventParameters[0]
                val otherPartyId = eventParameters[1]
                val join = if (eventParameters.size > 2) eventParameters[2] == "true" else false
                mActivity.showVideoCallFragment(otherPartyName, otherPartyId, join)
            }
            Schemes.VideoCall.Incoming -> {  // Show incoming video call UI
                if (eventParameters.size != 3) return true

                handleIncomingVideoCall(
                    otherPartyName = eventParameters[0],
                    userId = eventParameters[1],
                    otherPartyImageUrl = eventParameters[2]
                )
            }
            Schemes.VideoCall.Finish -> { // Finished video call: dismiss UI
                // Finish accepts no parameters at all. Any trailing segment makes the call do
                // nothing.
                if (eventParameters.isNotEmpty()) return true
                handleFinishVideoCall()
                return false
            }
            Schemes.VideoCall.Dismiss -> { // Video call rejected: dismiss UI
                // Exactly two parameters are required, although the dismissal itself does not read
                // them.
                if (eventParameters.size != 2) return true
                handleDidRejectVideoCall()
            }
            Schemes.General.ReloadPage -> {
                mActivity.reload(REALME_URL)
                return false
            }
            Schemes.Camera.Pick -> {
                mActivity.showImagePicker()
            }
            Schemes.Camera.Show -> {
                if (eventParameters.isEmpty()) return true
                val mode = eventParameters[0]
                mActivity.showCameraFragment(mode)
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Records the caller id before the popup shows. The image URL parameter is accepted here but
     * is not passed on.
     */
    private fun handleIncomingVideoCall(otherPartyName: String, userId: String, otherPartyImageUrl: String) {
        mCallerUserId = userId

        // Present the modal
        mActivity.showIncomingCallPopup(otherPartyName)
    }

    /**
     * On API 23 and later, cancels each active notification whose group key contains channelId as
     * a substring, using its tag and id. Below API 23 the active list cannot be read, so all of
     * the app's notifications are cancelled.
     */
    private fun handleConsumeNotificationToChannel(channelId: String) {
        val notificationManager = mActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationManager.activeNotifications.forEach {
                val groupKey = it.groupKey
                if (groupKey.contains(channelId)) {
                    notificationManager.cancel(it.tag, it.id)
                }
            }
        } else {
            notificationManager.cancelAll()
        }
    }

    private fun handleSetBadge(newBadgeNumber: Int) {
        Log.d("MainActivity", "Set badge request: $newBadgeNumber")
        // Show notification
        mActivity.runOnUiThread {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TODO("VERSION.SDK_INT < O")
            } else {
                val notification = Notification.Builder(
                    mActivity.applicationContext,
                    "realme_channel"
                )
                    .setNumber(newBadgeNumber)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setSmallIcon(R.drawable.ic_notif)
                    .build()
                // The id is epoch seconds modulo Int.MAX_VALUE. For example, 1,700,000,000,000 ms
                // gives 1,700,000,000 s, which is below 2,147,483,647, so that value is the id.
                // Two badge updates in the same second share an id, and the second replaces the
                // first.
                NotificationManagerCompat
                    .from(mActivity)
                    .notify(
                        (Date().time / 1000L % Int.MAX_VALUE).toInt(),
                        notification
                    )
            }

        }

    }

    /**
     * Asks Firebase for the instance id asynchronously and reports the outcome to the page through
     * mNativeToWeb. The listener uses the userId parameter rather than mUserId, so each request
     * reports the id it was started with.
     */
    private fun handleRegisterPNFor(userId: String) {
        mUserId = userId


        val firebaseService = FirebaseInstanceId.getInstance()
        firebaseService.instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {

                    // On failure, the page is told no token is available. This report runs on the
                    // listener's thread and is not posted to the UI thread.
                    if (!task.isSuccessful) {
                        Log.w("FirebaseService", "getInstanceId failed", task.exception)
                        mActivity.mNativeToWeb
                            ?.invokeDidFailToRegisterForPushNotification(
                                "No token available",
                                userId
                            )
                        return
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    Log.d("FirebaseService", "Instance ID token received")

                    // The success report is posted to the UI thread before it reaches the page.
                    mActivity.runOnUiThread {
                        mActivity
                            .mNativeToWeb
                            ?.invokeDidRegisterForPushNotification(
                                userId,
                                true,
                                token!!
                            )
                    }
                }
            })
    }

    /**
     * If mNativeToWeb is null, the request is dropped and the page gets no answer.
     */
    private fun handleTokenRequest() {
        mActivity
            .mNativeToWeb
            ?.invokeTellToken()
    }

    private fun handlePresentNotification(title: String, body: String, data: String) {
        // Show notification
        mActivity.runOnUiThread {
            mActivity.showNotification(title, body, data)
        }
    }

    /**
     * Opens the call UI with join set to true. It passes a callback that creates and joins the
     * session on the fragment from videoCallFragment(). The ?. skips that step when no fragment is
     * returned.
     */
    private fun handleStartVideoCall(apiKey: String, sessionId: String, token: String, otherPartyName: String, otherPartyId: String) {
        mActivity.showVideoCallFragment(otherPartyName, otherPartyId, true, {
            // Create a new session and join it
            mActivity.videoCallFragment()?.createAndJoinSession(apiKey, sessionId, token)
        })
    }

    private fun handleDidRejectVideoCall() {
        _dismissVideoCallUI()
    }

    private fun handleFinishVideoCall() {
        _dismissVideoCallUI()
    }

    /**
     * Shared by the finish and reject paths. It pops the shown fragment with a back press only
     * when presentingFragment() reports one. It then always hides the incoming-call popup, so
     * calling it with no popup open is harmless.
     */
    private fun _dismissVideoCallUI() {
        // Cleanup after finishing call
        mActivity.runOnUiThread {
            if (mActivity.presentingFragment()) {
                // Hide the video call fragment
                mActivity.onBackPressed()
            }
            // Hide incoming call popup if applicable
            mActivity.hideIncomingCallPopup()
        }
    }
}
