/*
 * A fragment that runs a one-to-one OpenTok video call. On every resume it starts a local camera
 * preview. A caller's first button press only asks the delegate to begin. Connecting waits for
 * createAndJoinSession, which opens the session; onConnected then publishes the preview, and each
 * received stream is subscribed and shown. hangUp tears down the subscriber, publisher and
 * session, and tells the delegate the call ended. It runs on pause, on view destruction, on any
 * error and on later button presses, and everything shares the nullable session, publisher and
 * subscriber fields.
 */
package hu.lanmenix.app.videocall

import android.graphics.drawable.Drawable
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.opentok.android.BaseVideoRenderer
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit

import hu.lanmenix.app.AttachableFragment
import hu.lanmenix.app.R

class VideoCallFragment: AttachableFragment(), Session.SessionListener, PublisherKit.PublisherListener, SubscriberKit.SubscriberListener {
    /**
     * Begin and end requests go through this; while it is null they are silently dropped by the
     * safe calls.
     */
    public var delegate: VideoCallFragmentDelegate? = null
    public var userId = ""
    public var name: String? = null
    public var caller = true
    private var mSession: Session? = null
    private var mSubscriber: Subscriber? = null
    private var mPublisher: Publisher? = null
    public var mSessionId = ""
    public var mToken = ""
    /**
     * Set by initiateCall and cleared by hangUp; together with caller and a null mSession it
     * decides what the button does.
     */
    private var mCalling = false
    /**
     * Guards videoCallShouldEnd: the first hangUp sets it, so later hangUps do not notify again
     * unless something outside resets it.
     */
    public var done = false

    private var mOtherName: TextView? = null
    private var mCallButtonLabel: TextView? = null
    private var mSecondaryLabel: TextView? = null
    private var mMakeCallButton: ImageButton? = null
    private var mCallLabel: TextView? = null
    private var mSwitchCamButton: ImageButton? = null
    private var mPublisherViewContainer: FrameLayout? = null
    private var mSubscriberViewContainer: FrameLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_videocall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mPublisherViewContainer = view.findViewById(R.id.publisher_container)
        mSubscriberViewContainer = view.findViewById(R.id.subscriber_container)
        mOtherName = view.findViewById(R.id.other_party_name)
        mMakeCallButton = view.findViewById(R.id.make_call_button)
        mSwitchCamButton = view.findViewById(R.id.cycle_camera)
        mCallButtonLabel = view.findViewById(R.id.call_button_label)
        mCallLabel = view.findViewById(R.id.call_label)
        mSecondaryLabel = view.findViewById(R.id.secondary_label)

        // Starts in the green "call" state.
        this.setCallButton(true)

        mMakeCallButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The button turns red and its label reads reject before the branch below,
                // whichever path runs.
                setCallButton(false)
                mCallButtonLabel?.text = getString(R.string.reject)
                mSecondaryLabel?.text = ""

                // Example: a caller with no session and no call in progress starts a call; a
                // callee, or a caller pressing again after initiating, hangs up.
                if (!mCalling && caller && mSession == null) {
                    initiateCall()
                } else {
                    mCallLabel?.text = getString(R.string.accept_call)
                    hangUp()
                }
            }
        })

        mSwitchCamButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                mPublisher?.cycleCamera()
            }
        })

    }

    fun initiateCall() {
        mCalling = true
        mCallLabel?.text = getString(R.string.call_dots)
        setCallButton(false)
        // Nothing connects here; a session only exists once createAndJoinSession is called with
        // credentials.
        delegate?.videoCallShouldBegin(userId)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A second hangUp finds publisher and subscriber null and done set, so it only disconnects
        // again and resets the button.
        this.hangUp()
    }

    override fun onPause() {
        super.onPause()

        this.hangUp()
    }

    override fun onResume() {
        super.onResume()

        // Builds a new publisher on every resume, so the preview comes back after a pause.
        this.presentCallDialog()
    }

    /**
     * From Lollipop on the drawable comes from the activity, giving null when detached; older
     * versions use the deprecated Resources call.
     */
    private fun getDrawable(id: Int): Drawable? {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return this.activity?.getDrawable(id)
        } else {
            return resources.getDrawable(id)
        }
    }

    /**
     * True gives the green oval and false the red one; both use the same icon and 10dp padding.
     */
    private fun setCallButton(call: Boolean) {
        if (call) {
            mMakeCallButton?.setImageDrawable(getDrawable(R.drawable.icon_call_end))
            mMakeCallButton?.background = getDrawable(R.drawable.oval_green_shape)
            mMakeCallButton?.scaleType = ImageView.ScaleType.FIT_CENTER
            val dp = this.dpToPx(10F)
            mMakeCallButton?.setPadding(dp, dp, dp, dp)
        } else {
            mMakeCallButton?.setImageDrawable(getDrawable(R.drawable.icon_call_end))
            mMakeCallButton?.background = getDrawable(R.drawable.oval_red_shape)
            mMakeCallButton?.scaleType = ImageView.ScaleType.FIT_CENTER
            val dp = this.dpToPx(10F)
            mMakeCallButton?.setPadding(dp, dp, dp, dp)
        }
    }

    /**
     * Streams are removed from the session and their views from the screen before being destroyed.
     * Disconnect comes last.
     */
    public fun hangUp() {
        if (mSubscriber != null) {
            mSession?.unsubscribe(mSubscriber)
            mSubscriberViewContainer?.removeView(mSubscriber?.view)
            mSubscriber?.destroy()
        }

        if (mPublisher != null) {
            mSession?.unpublish(mPublisher)
            mPublisherViewContainer?.removeView(mPublisher?.view)
            mPublisher?.destroy()
        }

        // Nulling these makes later hangUps and onStreamDropped skip the teardown above.
        mSubscriber = null
        mPublisher = null

        // mSession stays non-null after disconnect, so afterwards the button always takes the
        // hang-up branch instead of starting a new call.
        mSession?.disconnect()

        mCalling = false

        if (!done) {
            done = true
            delegate?.videoCallShouldEnd(userId, mSessionId, mToken)
        }

        this.setCallButton(true)
    }

    private fun presentCallDialog() {
        this.setupPublisher()

        mOtherName?.text = name
        mCallLabel?.text = ""
        mSecondaryLabel?.text = ""

        mCallButtonLabel?.text = getString(R.string.discard)
        mMakeCallButton?.visibility = View.VISIBLE
    }

    private fun setupPublisher() {
        // The publisher is tied to the activity, so this must run while the fragment is attached.
        mPublisher = Publisher.Builder(this.activity).build()
        mPublisher?.setPublisherListener(this)
        // Fill scaling crops the video to cover the container rather than letterboxing it.
        mPublisher?.renderer?.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)

        mPublisherViewContainer?.addView(mPublisher?.view)

        // Keep the local preview drawn above the remote video surface
        if (mPublisher?.view is GLSurfaceView) {
            (mPublisher?.view as GLSurfaceView).setZOrderOnTop(true)
        }

        // The preview shows only locally; it is sent once onConnected publishes it.
        mPublisher?.startPreview()
    }

    private fun setupSession(apiKey: String) {
        // Uses mSessionId, so it must run after createAndJoinSession has stored the id; connect
        // needs mToken stored too.
        mSession = Session.Builder(this.activity, apiKey, mSessionId).build()
        mSession?.setSessionListener(this)
        mSession?.connect(mToken)
    }

    private fun dpToPx(dp: Float): Int {
        val r = resources
        // Example: at density 2.0, 10dp is 20px; at 1.33 it is 13.3, floored to 13.
        return Math.floor(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.displayMetrics).toDouble()).toInt()
    }

    fun createAndJoinSession(apiKey: String, sessionId: String, token: String) {
        // Kept both for setupSession and for the end notification sent by hangUp.
        mSessionId = sessionId
        mToken = token

        this.setCallButton(false)

        mOtherName?.text = name

        // Only the callee sees the waiting label; a caller's labels stay as initiateCall left
        // them.
        if (!caller) {
            mSecondaryLabel?.text = ""
            mCallLabel?.text = "Várakozás..."
        }

        setupSession(apiKey)

    }

    override fun onStreamDropped(session: Session?, stream: Stream?) {
        Log.i(LOG_TAG, "Stream Dropped")

        // Only drops the reference and empties the container, without unsubscribing or destroying
        // the subscriber.
        if (mSubscriber != null) {
            mSubscriber = null
            mSubscriberViewContainer?.removeAllViews()
        }
    }

    override fun onStreamReceived(session: Session?, stream: Stream?) {
        Log.i(LOG_TAG, "Stream Received")

        // A later stream replaces this reference and adds a second view to the same container.
        mSubscriber = Subscriber.Builder(this.activity, stream).build()
        mSubscriber?.renderer?.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL)
        mSubscriber?.setSubscriberListener(this)
        mSession?.subscribe(mSubscriber)
        mSubscriberViewContainer?.addView(mSubscriber?.view)

        // The name moves from the large label to the secondary label once video arrives.
        mOtherName?.text = ""

        mCallLabel?.text = ""
        mSecondaryLabel?.text = name

        mCallButtonLabel?.text = getString(R.string.end_call)
    }

    override fun onConnected(session: Session?) {
        Log.i(LOG_TAG, "Session Connected")

        // Publishing needs a connected session; the publisher comes from the last onResume.
        mSession?.publish(mPublisher)
    }

    override fun onDisconnected(session: Session?) {
        Log.i(LOG_TAG, "Session Disconnected")
    }

    override fun onError(session: Session?, error: OpentokError?) {
        Log.e(LOG_TAG, "Session error: " + error?.message)

        // Session, publisher and subscriber errors all end the call via hangUp.
        this.hangUp()
    }

    override fun onError(publisher: PublisherKit?, error: OpentokError?) {
        Log.e(LOG_TAG, "Publisher error: " + error?.message)

        this.hangUp()
    }

    override fun onStreamCreated(publisher: PublisherKit?, stream: Stream?) {
        // Switches the label to end-call once the local stream exists in the session.
        mCallButtonLabel?.text = getString(R.string.end_call)
    }

    override fun onStreamDestroyed(publisher: PublisherKit?, stream: Stream?) {
        Log.e(LOG_TAG, "XX")
    }

    override fun onConnected(subscriber: SubscriberKit?) {
        Log.e(LOG_TAG, "XX")
    }

    override fun onDisconnected(subscriber: SubscriberKit?) {
        // The remote side disconnecting ends the whole call.
        this.hangUp()
    }

    override fun onError(subscriber: SubscriberKit?, error: OpentokError?) {
        Log.e(LOG_TAG, "Subscriber error: " + error?.message)

        this.hangUp()
    }

}
