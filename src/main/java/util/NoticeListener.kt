package util

import android.app.Dialog
import android.content.DialogInterface

/** The button of the root (0) and tamper (1) notices: the app closes. */
class NoticeListener(val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        (dialog as Dialog).ownerActivity?.finishAffinity()
    }
}
