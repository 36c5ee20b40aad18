/*
 * Passes each download's URL, user agent, content disposition and MIME type to
 * WWebView.downloadFile, without the content length.
 */
package app.ui

import android.webkit.DownloadListener
import kr.co.fenlera.base.core.WWebView

class DownloadHandler(val webView: WWebView) : DownloadListener {
    override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        WWebView.downloadFile(webView, url, userAgent, contentDisposition, mimetype)
    }
}
