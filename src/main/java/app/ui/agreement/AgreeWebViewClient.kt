package app.ui.agreement

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** The agree page answers by opening AGREE_URL or REFUSE_URL: the matching button runs and the dialog closes. */
class AgreeWebViewClient(val dialog: AgreeDialog) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val button = when {
            url.startsWith(AGREE_URL) -> dialog.agreeButton
            url.startsWith(REFUSE_URL) -> dialog.refuseButton
            else -> return false
        }
        dialog.dismiss()
        button?.onClick(view)
        return true
    }

    companion object {
        const val AGREE_URL = "wisaapp://marketing/agree"
        const val REFUSE_URL = "wisaapp://marketing/refuse"
    }
}
