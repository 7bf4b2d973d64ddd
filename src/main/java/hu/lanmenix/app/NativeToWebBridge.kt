/*
 * Sends native events into the loaded web page by calling global JavaScript functions on window.
 * Each public method picks a function name and arguments, toJS turns each argument into a
 * JavaScript literal, and invokeJavascriptFunction joins them into one guarded call string and
 * evaluates it in the held WebView.
 */
package hu.lanmenix.app

import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson

import org.json.JSONObject

class NativeToWebBridge(wv: WebView) {

  private val mWebView = wv

  fun invokeDidEnterBackground() {
    invokeJavascriptFunction("rm_didEnterBackground", arrayOf())
  }

  fun invokeWillEnterForeground() {
    invokeJavascriptFunction("rm_willEnterForeground", arrayOf())
  }

  // Video Chat

  fun invokeRequestVideoCall(userId: String) {
    invokeJavascriptFunction("rm_requestVideoCall", arrayOf(userId))
  }

  fun invokeDidAcceptVideoCall() {
    invokeJavascriptFunction("rm_didAcceptVideoCall", arrayOf())
  }

  fun invokeDidRejectVideoCall() {
    invokeJavascriptFunction("rm_didRejectVideoCall", arrayOf())
  }

  fun invokeDidIgnoreVideoCall() {
    invokeJavascriptFunction("rm_didIgnoreVideoCall", arrayOf())
  }

  fun invokeHangupVideoCall(userId: String, sessionId: String, token: String) {
    invokeJavascriptFunction("rm_hangupVideoCall", arrayOf(userId, sessionId, token))
  }

  fun invokeDidPrepareForCall() {
    invokeJavascriptFunction("rm_did_prepare_for_call", arrayOf());
  }

  // Media
  fun invokeDidCapture(mode: String, images: List<String>) {
    invokeJavascriptFunction("rm_didCapture", arrayOf(mode, images))
  }

  fun invokeDidPick(images: List<String>) {
    invokeJavascriptFunction("rm_didPickFiles", arrayOf(images))
  }

  // Push Notification

  fun invokeDidRegisterForPushNotification(userId: String, allowed: Boolean, pnId: String) {
    invokeJavascriptFunction("rm_didRegisterForPushNotifications", arrayOf(userId, allowed, pnId))
  }

  /**
   * Sends an empty string when no Firebase token is available yet, so the page still receives an
   * rm_token call.
   */
  fun invokeTellToken() {
    val instance = FirebaseInstanceId.getInstance()
    val token = instance.getToken()
    if (token == null) {
      invokeJavascriptFunction("rm_token", arrayOf(""))
      return
    }
    invokeJavascriptFunction("rm_token", arrayOf(token))
  }

  fun invokeDidFailToRegisterForPushNotification(err: String, userId: String) {
    invokeJavascriptFunction("rm_didFailToRegisterForPushNotifications", arrayOf(err, userId))
  }

  fun invokeDidReceivePushNotification(payload: String) {
    invokeJavascriptFunction("rm_didReceivePushNotification", arrayOf(payload))
  }

  fun invokeDidActivatePushNotification(payload: String) {
    invokeJavascriptFunction("rm_didActivatePushNotification", arrayOf(payload))
  }

  // ##########
  // Helpers
  // ##########

  private fun toJS(value: Any?): String {

    // Backslashes are escaped first so the escapes added for quotes and line breaks are not
    // doubled; for example a"b becomes "a\"b".
    if (value is String) {
      return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""
    }
    // Booleans are emitted as the quoted strings "true" or "false", not as JavaScript booleans.
    if (value is Boolean) {
      return "\"" + (if (value == true) "true" else "false") + "\""
    }
    if (value is Number) {
      return value.toString()
    }

    // Lists and arrays recurse per element, so a list of the strings x and y becomes ["x","y"].
    if (value is List<*>) {
      val arrayString = value.joinToString(separator = ",") { item -> toJS(item) }
      return "[" + arrayString + "]"
    }
    if (value is Array<*>) {
      val arrayString = value.joinToString(separator = ",") { item -> toJS(item) }
      return "[" + arrayString + "]"
    }

    if (value is JSONObject) {
      return Gson().toJson(value)
    }

    // Null and types not handled above yield an empty string.
    return ""
  }

  private fun invokeJavascriptFunction(fname: String, params: Array<out Any>, resultCallback: ValueCallback<String>? = null) {
    // The window.$fname && guard means a page that has not defined the function does nothing; for
    // example rm_token with abc gives window.rm_token && window.rm_token("abc");
    val js = "window.$fname && window.$fname(" + params.map { toJS(it) }.joinToString(separator = ",") + ");"

    // evaluateJavascript exists only from KitKat, so on older versions the call is dropped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      mWebView.evaluateJavascript(js, resultCallback)
    }

  }

}
