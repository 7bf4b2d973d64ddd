/*
 * Callbacks an incoming-call widget sends when its call is accepted, rejected or ignored.
 */
package hu.lanmenix.app

interface IncomingCallWidgetDelegate {

  fun didAcceptIncomingCall()

  fun didRejectIncomingCall()

  fun didIgnoreIncomingCall()

}
