package app.popup

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View

/**
 * The built-in marketing consent popup: title, message and the agree / refuse buttons. A button tells the
 * listener the answer; without a listener, agree runs agreeButton.
 */
class MarketingPopup(activity: Activity) : AlertDialog(activity) {
    fun interface MarketingAgreeListener {
        fun onResult(agreed: Boolean)
    }

    var title: String? = null
    var message: String? = null
    var agreeLabel: String? = null
    var refuseLabel: String? = null
    var agreeButton: View.OnClickListener? = null
    var listener: MarketingAgreeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setTitle(title)
        setMessage(message)
        setButton(BUTTON_POSITIVE, agreeLabel) { _, _ -> answer(true) }
        setButton(BUTTON_NEGATIVE, refuseLabel) { _, _ -> answer(false) }
        super.onCreate(savedInstanceState)
    }

    private fun answer(agreed: Boolean) {
        val listener = listener
        if (listener != null) {
            listener.onResult(agreed)
        } else if (agreed) {
            agreeButton?.onClick(getButton(BUTTON_POSITIVE))
        }
    }
}
