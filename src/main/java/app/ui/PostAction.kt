package app.ui

import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.fragments.WebSingleFragment

/** Starts the notice screen's web view on the URL, with the extras as request headers. */
class PostAction(
    val activity: WNofiActivity,
    val fragment: WebSingleFragment?,
    val url: String,
    val extras: HashMap<String, String>,
    val kind: Int
) : Runnable {
    override fun run() {
        val webView = fragment?.webView ?: return
        webView.scrollListeners.add(activity)
        @Suppress("UNCHECKED_CAST")
        webView.initWebView(fragment, url, url, extras as HashMap<String?, String?>)
        webView.wWebClient?.pageListener = activity
    }
}
