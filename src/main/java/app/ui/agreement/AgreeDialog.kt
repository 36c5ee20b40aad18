/*
 * Shows a dialog that cannot be cancelled, whose content is a WebView loading the given url; page
 * handling goes to an AgreeWebViewClient that is given this dialog.
 */
package app.ui.agreement

import android.app.ActionBar
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.view.View
import kr.co.fenlera.base.R
import app.ui.BaseActivity

class AgreeDialog(context: BaseActivity, private val url: String) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)
        setContentView(R.layout.d_push_agree)

        // The window spans the full width, wraps its content height and has a transparent
        // background.
        this.window?.run {
            this.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)
            this.setBackgroundDrawableResource(android.R.color.transparent)
        }

        // webView is only assigned here, so reading it before onCreate runs throws because the
        // lateinit is not initialized.
        webView = findViewById(R.id.wisa_marketing_webview)
        webView.webViewClient = AgreeWebViewClient(this)
        webView.loadUrl(url)
    }

    override fun show() {
        super.show()

        // Width and height attributes are set again after super.show() has shown the window.
        this.window?.run {
            this.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            this.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    lateinit var webView: WebView
    var agreeButton: View.OnClickListener? = null
    var refuseButton: View.OnClickListener? = null
}
