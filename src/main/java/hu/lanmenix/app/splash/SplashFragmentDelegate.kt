/*
 * Callback that the splash screen's retry button invokes to reload the app.
 */
package hu.lanmenix.app.splash

interface SplashFragmentDelegate {
    fun retryLoad()
}
