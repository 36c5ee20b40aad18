package app.storage.prefs

import android.webkit.CookieManager
import android.webkit.ValueCallback
import org.json.JSONArray

/** Once the old session cookies are removed: sets the login answer's cookies for the cookie URL (else the API URL). */
class SessionCookieFilter(val preferences: AppPreferences, val cookies: JSONArray) : ValueCallback<Boolean> {
    override fun onReceiveValue(removed: Boolean?) {
        val url = preferences.cookieUrl.ifEmpty { preferences.apiUrl }
        val cookieManager = CookieManager.getInstance()
        for (i in 0 until cookies.length()) {
            cookieManager.setCookie(url, cookies.getString(i))
        }
        cookieManager.flush()
    }
}
