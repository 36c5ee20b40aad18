package app.bridge

import android.content.DialogInterface
import android.webkit.JsResult

/** A JS dialog's button: 0 confirms, 1 cancels, 2 is the alert's OK, which confirms it once the user closes it. */
class DialogClickListener(val result: JsResult, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> result.confirm()
            1 -> result.cancel()
            else -> result.confirm()
        }
    }
}
