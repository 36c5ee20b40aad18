/*
 * A one-button AlertDialog. Its title, message, button text and listener are read only in
 * onCreate, so they must be set before the dialog is first shown.
 */
package dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle

/** A notice with one button. */
class NoticeDialog(activity: Activity) : AlertDialog(activity) {
    var title: String? = null
    var message: String? = null
    var buttonText: String? = null
    var listener: DialogInterface.OnClickListener? = null

    init {
        // The owner activity lets a click handler such as NoticeListener reach it and close the
        // app.
        setOwnerActivity(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTitle(title)
        setMessage(message)
        setButton(BUTTON_POSITIVE, buttonText, listener)
        super.onCreate(savedInstanceState)
    }
}
