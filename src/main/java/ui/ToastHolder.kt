package ui

import android.widget.Toast

/** The last toast shown, so that the next message can replace it. */
object ToastHolder {
    var toast: Toast? = null
}
