package hu.lanmenix.app.splash

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import hu.lanmenix.app.AttachableFragment
import hu.lanmenix.app.R

class SplashFragment : AttachableFragment() {
    var mTimeoutDialog: Dialog? = null
    var delegate: SplashFragmentDelegate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * loadError true shows an error with a retry button; false shows a slow-load notice. Any
     * earlier timeout notice is dismissed first, so only one stays on screen.
     */
    fun showTimeout(loadError: Boolean) {
        this.hideTimeout()
        val builder = AlertDialog.Builder(this.activity)
        builder.setMessage(if (loadError)
            "Hupsz, úgy tűnik hiba történt az alkalmazás betöltése során. Kérünk próbáld meg újra."
        else
            "Hupsz, úgy tünik az alkalmazás betöltése a normálisnál több időt vesz igénybe. Köszönjük a türelmet.")
        if (loadError) {
            // Retry is offered only for load errors and goes through the delegate, if one is set.
            builder.setPositiveButton("Újra", { dialog, which ->
                if (loadError) {
                    delegate?.retryLoad()
                }
            })
        }
        val dialog = builder.create()
        dialog.show()
        // Only the timeout notice is kept so it can be dismissed later
        if (!loadError) {
            this.mTimeoutDialog = dialog
        }
    }

    /**
     * Clears the reference, so repeated calls do nothing.
     */
    fun hideTimeout() {
        if (this.mTimeoutDialog != null) {
            this.mTimeoutDialog?.dismiss()
            this.mTimeoutDialog = null
        }
    }
}
