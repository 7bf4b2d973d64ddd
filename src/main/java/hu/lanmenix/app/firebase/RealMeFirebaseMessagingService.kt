/*
 * Handles incoming push data in one of three ways. A "consume" push cancels posted notifications
 * whose group matches the given ids. Any other push is broadcast inside the app package, wrapped
 * with a foreground flag, when the app process is in the foreground. Otherwise it becomes a
 * notification whose tap opens MainActivity with the payload. Foreground detection reads the
 * running process list and is used by both the receive path and notification building.
 */
package hu.lanmenix.app.firebase

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import hu.lanmenix.app.MainActivity
import hu.lanmenix.app.R
import java.util.Date
import org.json.JSONObject

class RealMeFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "RealMeMessagingService"
        const val NOTIFICATION = "RealMeNotification"
        const val MESSAGE = "RealMeNotificationMessage"
    }

    /**
     * Only defers to the superclass, so the token is not kept here.
     */
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
    }

    /**
     * Data keys read: "consume" (comma-separated channel ids whose notifications are removed; such
     * a push does nothing else), "channelId", "title", "body", and "intent", "sourceId", "feed"
     * for the notification's tap. The page gets {"foreground": "true"/"false", "data": {...}}.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        // A null message or null data map ends handling with nothing done.
        val data = remoteMessage?.data ?: return
        Log.d(TAG, "Push received: " + data.keys)
        val consume = data["consume"]
        if (consume != null) {
            // Empty segments are dropped, so "a,,b" gives ["a","b"], while "" or "," gives an
            // empty list, which dismissNotification treats as cancel-all.
            dismissNotification(consume.split(",").filter { it.isNotEmpty() })
            return
        }
        val inFG = appInForeground(this)
        if (inFG) {
            val message = JSONObject().put("foreground", "true").put("data", JSONObject(data))
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(Intent(NOTIFICATION).setPackage(packageName).putExtra(MESSAGE, message.toString()))
        } else {
            // Missing keys become empty strings, so an absent channelId gives the group
            // "hu.lanmenix.app" alone.
            sendNotification(data["channelId"] ?: "", data["title"] ?: "", data["body"] ?: "", JSONObject(data).toString())
        }
    }

    private fun dismissNotification(channelIds: List<String>) {
        val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // activeNotifications needs API 23 (M), so older devices, like an empty id list, fall back
        // to cancelling everything.
        if (channelIds.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (notification in mNotifyMgr.activeNotifications) {
                // This is a substring test, so id "1" also matches a group built from "12".
                for (channelId in channelIds) {
                    // Matches because sendNotification sets the group to "hu.lanmenix.app" plus the
                    // channel id, and the group key contains that group.
                    if (notification.groupKey.contains(channelId)) {
                        Log.d(
                            TAG,
                            "CANCELLING ON CONSUME: "
                                    + channelId
                                    + "|"
                                    + notification.id
                        )
                        // Cancels by id only, which fits because sendNotification posts without a
                        // tag.
                        mNotifyMgr.cancel(notification.id)
                    }
                }
            }
        } else {
            Log.d(TAG, "CANCELLING ON CONSUME: ALL")
            mNotifyMgr.cancelAll()
        }
    }

    private fun sendNotification(
        channelId: String,
        messageTitle: String,
        messageBody: String,
        fullMessage: String
    ) {

        // Recomputed here rather than passed in, so it can differ if the state changed since
        // onMessageReceived checked.
        val inFG = appInForeground(this)

        val resultIntent = Intent(this, MainActivity::class.java)
        // If MainActivity is already in the task, the activities above it are cleared.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        resultIntent.action = "RM_PUSH"
        resultIntent.putExtra("json", fullMessage)
        // Parses the payload back from its JSON string; optString yields "" for any missing key.
        val data = JSONObject(fullMessage)
        for (key in listOf("intent", "sourceId", "feed")) {
            resultIntent.putExtra(key, data.optString(key))
        }
        resultIntent.putExtra("foreground", inFG)
        // Seconds since the epoch modulo Int.MAX_VALUE, e.g. 1,700,000,000,123 ms gives
        // 1,700,000,000. Two pushes within the same second share an id, so the later one replaces
        // the earlier.
        val notificationId = (Date().time / 1000L % Int.MAX_VALUE).toInt()
        // The id is the request code, so each notification's tap keeps its own extras; one that
        // replaces another gets its new extras, and FLAG_ONE_SHOT makes the intent usable only once.
        val resultPendingIntent = PendingIntent.getActivity(this, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)


        // Every notification uses this one resource channel; the payload's channelId only shapes
        // the group.
        val notificationChannelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, notificationChannelId)
            .setSmallIcon(R.drawable.ic_notif)
            .setColor(ContextCompat.getColor(this, R.color.ef_colorAccent))
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setGroup("hu.lanmenix.app" + channelId)
            .setSound(defaultSoundUri)
            .setContentIntent(resultPendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No group summary is posted, so each notification in the group alerts itself.
            notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        }

        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(this).notify(notificationId, notificationBuilder.build())
    }

    private fun appInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        // Only IMPORTANCE_FOREGROUND for the package's own process counts, so a visible but
        // non-foreground importance counts as background.
        return runningAppProcesses.any { it.processName == context.packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
    }

}
