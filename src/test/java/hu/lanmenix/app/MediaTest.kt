/*
 * Tests the media features a page reaches through native_call URLs: the incoming-call popup, the
 * video call screen, the camera burst and the image picker, plus ImageUtils directly. Each test
 * launches and loads the page, then swaps the app's NativeToWebBridge for one over a WebView that
 * only records scripts. That way js holds every call to the page in order, and tests compare it
 * with strings built by call. Waits run on the paused main looper through Host.idle, with real
 * sleeps where the app's work runs on other threads.
 */
package hu.lanmenix.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.opentok.android.Publisher
import com.opentok.android.Session
import hu.lanmenix.app.camera.CameraFragment
import hu.lanmenix.app.utils.ImageUtils
import hu.lanmenix.app.videocall.VideoCallFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaTest {

    private lateinit var activity: MainActivity
    private val js = mutableListOf<String>()

    @Before
    fun launch() {
        activity = Host.launch().get()
        Host.finishLoad(activity)
        // Every call the app makes to the page, in order.
        activity.mNativeToWeb = NativeToWebBridge(object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                js += script
            }
        })
    }

    private fun call(name: String, vararg args: String) =
        "window.$name && window.$name(" + args.joinToString(",") { "\"$it\"" } + ");"

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.idle()
    }

    private fun jpeg(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /** The images of the page's last call to [name], decoded from their data URLs. */
    private fun sentImages(name: String): List<Bitmap> {
        // Last throws if the page never got a call to name, so the test fails at this point.
        val script = js.last { it.startsWith("window.$name &&") }
        // The match stops at the first character outside the base64 alphabet, such as the closing
        // quote, so each data URL in the script yields one decoded bitmap.
        return Regex("data:image/jpeg;base64,([A-Za-z0-9+/]+)").findAll(script).map {
            val bytes = Base64.decode(it.groupValues[1], Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.toList()
    }

    @Test
    fun incomingCallPopupIsAnsweredEachWayOrIgnoredAfterThirtySeconds() {
        val popup = activity.findViewById<View>(R.id.incoming_call_overlay)
        Host.nativeCall(activity, "incoming_video_call/Anna/u1")
        // This call has only two path parameters; the popup needs a third, the avatar, so it stays
        // hidden.
        assertEquals(View.GONE, popup.visibility)

        val answers = mapOf(R.id.accept_call_button to "rm_didAcceptVideoCall",
            R.id.reject_call_button to "rm_didRejectVideoCall", R.id.ignore_call_button to "rm_didIgnoreVideoCall")
        for ((button, answer) in answers) {
            Host.nativeCall(activity, "incoming_video_call/Anna/u1/avatar.png")
            assertEquals(View.VISIBLE, popup.visibility)
            assertEquals("Anna", text(R.id.caller_name))
            click(button)
            assertEquals(View.GONE, popup.visibility)
            // Each answer must be sent exactly once. The popup's timer must not send a second
            // script later, which the js size check after 30 s confirms.
            assertEquals(call(answer), js.last())
        }
        Host.idle(30000)
        assertEquals(3, js.size)

        // An earlier unanswered call's timer does not end a later call early.
        Host.nativeCall(activity, "incoming_video_call/Cili/u3/avatar.png")
        Host.idle(20000)
        Host.nativeCall(activity, "incoming_video_call/Béla/u2/avatar.png")
        Host.idle(29900)
        assertEquals(View.VISIBLE, popup.visibility)
        Host.idle(200)
        assertEquals(View.GONE, popup.visibility)
        assertEquals(listOf(call("rm_didIgnoreVideoCall")), js.drop(3))
    }

    @Test
    fun prepareVideoCallOpensTheCallScreenAsCallerOrJoiner() {
        Host.nativeCall(activity, "prepare_video_call/Anna/u1")
        // With two parameters the app is the caller, so it asks the page to request the call for
        // the given id.
        assertTrue(activity.mActiveFragment is VideoCallFragment)
        assertEquals("Anna", text(R.id.other_party_name))
        assertEquals(activity.getString(R.string.call_dots), text(R.id.call_label))
        assertEquals(listOf(call("rm_requestVideoCall", "u1")), js)

        activity.onBackPressed()
        js.clear()
        // A trailing "true" makes the app the joiner, which only reports that it is prepared.
        Host.nativeCall(activity, "prepare_video_call/Béla/u2/true")
        assertEquals("Béla", text(R.id.other_party_name))
        assertEquals(listOf(call("rm_did_prepare_for_call")), js)
    }

    @Test
    fun startVideoCallJoinsTheRoomAndShowsTheOtherPartysStream() {
        Host.nativeCall(activity, "prepare_video_call/Anna/u1/true")
        // The path order is key, room, token, name and id. Until another party publishes, the
        // subscriber area stays empty.
        Host.nativeCall(activity, "start_video_call/key/room1/tok/Anna/u1")
        assertEquals(activity.getString(R.string.end_call), text(R.id.call_button_label))
        assertEquals("Várakozás...", text(R.id.call_label))
        val remote = activity.findViewById<FrameLayout>(R.id.subscriber_container)
        assertEquals(0, remote.childCount)

        // The other phone joins the same room and publishes its camera.
        val other = Session.Builder(activity, "key", "room1").build()
        other.connect("tok2")
        Host.idle()
        other.publish(Publisher.Builder(activity).build())
        assertEquals(1, remote.childCount)
        assertEquals("", text(R.id.other_party_name))
        assertEquals("Anna", text(R.id.secondary_label))

        other.disconnect()
        assertEquals(0, remote.childCount)
        // The other party leaving only empties the view; it does not hang up the call.
        assertTrue(js.none { it.contains("rm_hangupVideoCall") })
    }

    @Test
    fun everyWayOfHangingUpClosesTheCallAndTellsThePageOnce() {
        // Each lambda takes the way's index. The last way hangs up by starting a call with an
        // empty token in room4.
        val ways = listOf<(Int) -> Unit>(
            { click(R.id.make_call_button) },
            { activity.onBackPressed() },
            { Host.nativeCall(activity, "finish_video_call") },
            { Host.nativeCall(activity, "dismiss_video_call/a/b") },
            { Host.nativeCall(activity, "start_video_call/key/room$it//Anna/u1") })
        // Ways 0 to 3 first start the call with token "tok", so way 2, for example, expects
        // rm_hangupVideoCall("u1","room2","tok"). Way 4 never starts a call beforehand, and its
        // empty-token start must itself close the screen and send token "". Js is cleared before
        // hanging up, so exactly one script must follow.
        ways.forEachIndexed { i, hangUp ->
            Host.nativeCall(activity, "prepare_video_call/Anna/u1/true")
            val token = if (i < 4) "tok" else ""
            if (i < 4) Host.nativeCall(activity, "start_video_call/key/room$i/tok/Anna/u1")
            js.clear()
            hangUp(i)
            Host.idle()
            assertNull("way $i", activity.mActiveFragment)
            assertEquals("way $i", listOf(call("rm_hangupVideoCall", "u1", "room$i", token)), js)
        }
    }

    @Test
    fun switchButtonCyclesThePublishersCamera() {
        Host.nativeCall(activity, "prepare_video_call/Anna/u1/true")
        // MPublisher is private, so reflection reads it, and renaming the field breaks this test.
        val field = VideoCallFragment::class.java.getDeclaredField("mPublisher").apply { isAccessible = true }
        val publisher = field.get(activity.videoCallFragment()) as Publisher
        assertTrue(publisher.previewing)
        val before = publisher.cameraId
        click(R.id.cycle_camera)
        assertNotEquals(before, publisher.cameraId)
    }

    private val slots = listOf(R.id.shot_image_view1, R.id.shot_image_view2, R.id.shot_image_view3, R.id.shot_image_view4)

    private fun shots() = slots.map { (activity.findViewById<ImageButton>(it).drawable as? BitmapDrawable)?.bitmap }

    /** The shutter, then the burst's four shots (800 ms, then 300 ms apart, each read on a thread). */
    private fun burst() {
        click(R.id.make_photo)
        // Forty rounds give 1 s of real time for the reading threads and 4 s of looper time. Both
        // are more than the 800 + 3 × 300 = 1700 ms schedule.
        repeat(40) {
            Thread.sleep(25)
            Host.idle(100)
        }
    }

    @Test
    fun cameraBurstFillsFourSlotsAndSendsTheTappedShotResized() {
        Host.nativeCall(activity, "show_camera/gen")
        assertTrue(activity.mActiveFragment is CameraFragment)
        assertEquals(activity.getString(R.string.take_photo), text(R.id.usage_info))
        burst()
        assertTrue(shots().all { it != null })

        // Tapping a slot lifts it to translationZ 8 and makes it the shot that done sends. Gen
        // mode sends that one image, with the mode as the first argument.
        click(R.id.shot_image_view3)
        assertEquals(8f, activity.findViewById<View>(R.id.shot_image_view3).translationZ)
        click(R.id.done_button)
        assertNull(activity.mActiveFragment)
        val sent = sentImages("rm_didCapture").single()
        assertTrue(js.last().startsWith("window.rm_didCapture && window.rm_didCapture(\"gen\",[\"data:image/jpeg;base64,"))
        // The sent image's longer side is 1024, which shows it went through ImageUtils.resize.
        assertEquals(listOf(1024, 768), listOf(sent.width, sent.height))
        // The stand-in camera's third frame has red 120.
        assertTrue(Color.red(sent.getPixel(10, 10)) in 115..125)
    }

    @Test
    fun realModeTakesFrontThenSideWhileRestartClearsAndCancelCloses() {
        Host.nativeCall(activity, "show_camera/real")
        assertEquals(activity.getString(R.string.take_front_photo), text(R.id.usage_info))
        burst()
        // Restart discards the first burst: it empties every slot and brings the shutter back.
        click(R.id.restart_button)
        assertTrue(shots().all { it == null })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.make_photo).visibility)

        burst()
        // In real mode the first done only moves on to the side photo and sends nothing. The
        // second done sends both chosen shots in one call.
        click(R.id.done_button)
        assertEquals(activity.getString(R.string.take_side_photo), text(R.id.usage_info))
        assertTrue(js.isEmpty())
        burst()
        click(R.id.done_button)
        assertEquals(2, sentImages("rm_didCapture").size)
        assertTrue(js.last().startsWith("window.rm_didCapture && window.rm_didCapture(\"real\","))

        Host.nativeCall(activity, "show_camera/gen")
        // Cancel closes the camera without sending a script, leaving js with only the single
        // real-mode capture.
        click(R.id.cancel_button)
        assertNull(activity.mActiveFragment)
        assertEquals(1, js.size)
    }

    @Test
    fun imagePickerSendsThePickedFilesResizedAndNothingWhenCancelled() {
        Host.nativeCall(activity, "show_image_picker")
        // The picker goes out as a chooser started for a result, and a cancelled result must send
        // nothing.
        val cancelled = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, cancelled.intent.action)
        shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertTrue(js.isEmpty())

        val files = listOf(File(activity.cacheDir, "a.jpg"), File(activity.cacheDir, "b.jpg"))
        files[0].writeBytes(jpeg(2000, 1000))
        files[1].writeBytes(jpeg(300, 400))
        val picked = ClipData.newRawUri("", Uri.fromFile(files[0]))
        picked.addItem(ClipData.Item(Uri.fromFile(files[1])))
        Host.nativeCall(activity, "show_image_picker")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        // Worked sizes: 2000×1000 is scaled by 0.512 to 1024×512, while 300×400 is already small
        // enough and kept as it is. The order follows the ClipData items.
        assertEquals(listOf(listOf(1024, 512), listOf(300, 400)), sentImages("rm_didPickFiles").map { listOf(it.width, it.height) })
    }

    @Test
    fun resizeKeepsProportionsAndNeverEnlarges() {
        // 900×2048 is scaled by 1024/2048 = 0.5 to 450×1024. 1024×10 is not larger than the limit,
        // so it comes back unchanged.
        for ((size, expected) in mapOf(listOf(900, 2048) to listOf(450, 1024), listOf(1024, 10) to listOf(1024, 10))) {
            val resized = ImageUtils.resize(jpeg(size[0], size[1]))
            // Every result must begin with the JPEG start-of-image marker FF D8, which shows it
            // was re-encoded as JPEG.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), resized.take(2))
            val bitmap = BitmapFactory.decodeByteArray(resized, 0, resized.size)
            assertEquals(expected, listOf(bitmap.width, bitmap.height))
        }
    }
}
