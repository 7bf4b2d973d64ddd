/*
 * Callbacks for a notification banner being tapped or timing out, each passing its payload.
 */
package hu.lanmenix.app

interface NotificationWidgetDelegate {

  fun didAcceptNotification(payload: String)

  fun didTimeoutNotification(payload: String)

}
