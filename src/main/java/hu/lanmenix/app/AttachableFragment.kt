/*
 * Fragment that lets callers queue work until it is attached: runOnAttach runs a callback at once
 * while attached or stores it, and onAttach drains the stored callbacks on a later main-thread
 * pass.
 */
package hu.lanmenix.app

import android.content.Context
import android.os.Handler
import android.support.v4.app.Fragment

open class AttachableFragment : Fragment() {

  private var mCallbacks: Array<() -> Unit> = arrayOf()
  private var mAttached = false

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    mAttached = true
    // Posted rather than run inline so queued callbacks run after onAttach has returned.
    Handler().post(object : Runnable {
      override fun run() {
         mCallbacks.forEach { c -> c.invoke() }
         mCallbacks = arrayOf()
      }
    })
  }

  override fun onDetach() {
    super.onDetach()
    mAttached = false
  }

  /**
   * Runs the callback immediately while attached; otherwise queues it until the next onAttach.
   */
  fun runOnAttach(callback: () -> Unit) {
    if (mAttached) {
      callback.invoke()
      return
    }

    mCallbacks += callback
  }

}
