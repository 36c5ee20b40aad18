/*
 * A base fragment that inflates the web layout and looks up the WWebView once the view exists. It
 * forwards the fragment's pause and resume to the WebView, and when the view is destroyed it swaps
 * in empty clients and drops its reference.
 */
package kr.co.fenlera.base.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient

import app.intro.BaseActivityFragment

import kr.co.fenlera.base.core.WWebView

import kr.co.fenlera.base.R

open class WebFragment : BaseActivityFragment() {
    
    var webView: WWebView? = null
    var isOpenNewWindow = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_web_root, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.apply {
            // Replacing the clients removes the WebView's references to handlers built around this
            // fragment. Through WWebView's override, this also clears wWebClient.
            webViewClient = WebViewClient()
            webChromeClient = null
        }
        webView = null
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The result is null if the layout lacks that id, and the safe calls in the lifecycle
        // methods tolerate that.
        webView = view.findViewById(R.id.wisa_webview)
    }

}
