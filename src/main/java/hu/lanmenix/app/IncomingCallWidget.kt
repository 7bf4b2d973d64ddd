package hu.lanmenix.app

import android.os.Handler
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageButton
import android.widget.TextView

class IncomingCallWidget(view: View) {

  // Member variables
  var rootView = view

  var delegate: IncomingCallWidgetDelegate? = null

  private var animationAccept: ViewPropertyAnimator? = null
  private var animationDecline: ViewPropertyAnimator? = null
  private var mCallerName: TextView? = null
  private var mAcceptButton: ImageButton? = null
  private var mDeclineButton: ImageButton? = null
  private var mIgnoreButton: ImageButton? = null

  /**
   * Set by any button press so the timeout in updateData does not also report the call as ignored.
   */
  private var mHandled: Boolean = false

  /**
   * Runs the pending timeout, so a later call's updateData can cancel an earlier call's timer.
   */
  private val mTimeoutHandler = Handler()

  init {
    mCallerName = rootView.findViewById(R.id.caller_name)
    mAcceptButton = rootView.findViewById(R.id.accept_call_button)
    mDeclineButton = rootView.findViewById(R.id.reject_call_button)
    mIgnoreButton = rootView.findViewById(R.id.ignore_call_button)

    // Each button marks the call handled before notifying the delegate, so a pending timer skips
    // it.
    mAcceptButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@IncomingCallWidget.mHandled = true
        delegate?.didAcceptIncomingCall()
      }
    })

    mDeclineButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@IncomingCallWidget.mHandled = true
        delegate?.didRejectIncomingCall()
      }
    })

    mIgnoreButton?.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@IncomingCallWidget.mHandled = true
        delegate?.didIgnoreIncomingCall();
      }
    })
  }

  /**
   * Resets the handled flag, shows the caller and starts a 30-second timer that reports the call as
   * ignored unless a button was pressed first. An earlier call's timer is cancelled first.
   */
  fun updateData(name: String) {
    mCallerName?.text = name
    mHandled = false
    mTimeoutHandler.removeCallbacksAndMessages(null)
    mTimeoutHandler.postDelayed(object : Runnable {
      override fun run() {
        if (this@IncomingCallWidget.mHandled) {
          return
        }

        delegate?.didIgnoreIncomingCall();
      }
    }, 30000)

  }

}
