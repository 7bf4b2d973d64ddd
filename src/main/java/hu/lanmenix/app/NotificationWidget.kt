package hu.lanmenix.app

import android.os.Handler
import android.view.View
import android.widget.TextView

class NotificationWidget(view: View) {

  // Member variables
  var rootView = view

  var delegate: NotificationWidgetDelegate? = null

  private var mNameView: TextView? = null
  private var mMessageView: TextView? = null
  private var mPayload: String? = null
  private var mAccepted: Boolean = false
  private val mTimeoutHandler = Handler()

  init {
    mNameView = rootView.findViewById(R.id.notification_name)
    mMessageView = rootView.findViewById(R.id.notification_message)

    rootView.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        this@NotificationWidget.mAccepted = true
        delegate?.didAcceptNotification(mPayload ?: "");
      }
    })
  }

  /**
   * Resets the accepted flag and starts a 5-second timer that reports a timeout unless the view
   * was tapped first. An earlier banner's timer is cancelled first.
   */
  fun updateData(name: String, message: String, payload: String) {
    mNameView?.text = name
    mMessageView?.text = message
    mPayload = payload
    mAccepted = false
    mTimeoutHandler.removeCallbacksAndMessages(null)
    mTimeoutHandler.postDelayed(object : Runnable {
      override fun run() {
        if (this@NotificationWidget.mAccepted) {
          return
        }

        // The payload is read when the timer fires, so it is whatever updateData last stored.
        delegate?.didTimeoutNotification(mPayload ?: "");
      }
    }, 5000)

  }

}
