package app.ui

import kr.co.fenlera.base.core.WWebView

/** Runs once the access-device cookie is set: loads the destination, with the extras as request headers. */
class CookieSetup(val destination: String?, val extras: Map<String?, String?>?, val webView: WWebView) : Runnable {
    override fun run() {
        val page = destination ?: return
        if (extras == null) {
            webView.loadPage(page)
        } else {
            @Suppress("UNCHECKED_CAST")
            webView.loadUrl(page, extras as Map<String, String>)
        }
    }
}
