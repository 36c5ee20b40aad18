package app.storage.prefs

import android.webkit.ValueCallback
import app.ui.CookieSetup

/** The access-device cookie is set (kind 0 for the API URL, 1 for the cookie URL): the page loads. */
class CookieCallback(val cookieSetup: CookieSetup, val kind: Int) : ValueCallback<Boolean> {
    override fun onReceiveValue(set: Boolean?) {
        cookieSetup.run()
    }
}
