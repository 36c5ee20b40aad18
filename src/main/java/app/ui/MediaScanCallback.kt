package app.ui

import android.media.MediaScannerConnection
import android.net.Uri
import kr.co.fenlera.base.core.WWebView

/** Posts the download notification once the saved file is scanned. */
class MediaScanCallback(val webView: WWebView, val name: String, val type: String) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        WWebView.showDownloadNotification(webView, name, type, uri)
    }
}
