/*
 * Hosts one WWebView inside the fragment_web_sub layout and shows the loaded page's title and host
 * in a header bar. onCreateView builds the web view if none exists and puts it in a frame.
 * onViewCreated then sets up the header, the close button and status-bar padding, and hands this
 * fragment to initWebView. onPageStarted resets the header to a placeholder, and onPageFinished
 * fills it in. Back presses step through the web view's history first; once it cannot go back,
 * both back and the close button clear isOpenNewWindow on the linked fragment before leaving.
 */
package app.intro

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import kr.co.fenlera.base.R
import app.bridge.WebViewClientListener
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.base.core.fragments.WebFragment

class SubNaviWebFragment: WebFragment(), WebViewClientListener {
    private lateinit var titleView: TextView
    private lateinit var urlView: TextView
    var fragment: WebFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is registered with this fragment as lifecycle owner, so it is active only
        // while the fragment is started and is dropped when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                webView?.let {
                    if (webView?.canGoBack() == true) {
                        webView?.goBack()
                        return
                    }
                }

                fragment?.isOpenNewWindow = false
                // The callback removes itself before dispatching back again; otherwise the
                // dispatcher would hand the same press straight back to it and the fragment could
                // never be left.
                remove()
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = LayoutInflater.from(requireActivity())
            .inflate(R.layout.fragment_web_sub, container, false)

        // A web view that already exists is reused, so its page and history carry over into the
        // new layout; a fresh one is built only when none exists.
        if(webView == null) {
            webView = WWebView(context ?: requireContext())
        }else{
            webView?.id = R.id.wisa_webview
        }

        val webWrap = view.findViewById<View>(R.id.wisa_webview_wrap) as? FrameLayout
        webView?.let {webG ->
            webWrap?.addView(webG, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }

        return view
    }

    override fun visiableWebView(view: WebView?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleView = view.findViewById<TextView>(R.id.wisa_subnavi_title)
        urlView = view.findViewById<TextView>(R.id.wisa_subnavi_url)

        view.findViewById<View>(R.id.wisa_subnavi_finish)?.setOnClickListener {
            fragment?.isOpenNewWindow = false
            parentFragmentManager.popBackStack()
        }

        // The header starts with the placeholder title and hides the URL line until a page
        // finishes loading.
        titleView.text = "읽어들이는중"
        urlView.visibility = View.GONE

        // The listener is set on the activity's decor view, not this fragment's view, and pads the
        // fragment's root by the status-bar height; the insets are returned unconsumed so other
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) {v, insets ->
            val type = WindowInsetsCompat.Type.statusBars()
            val safeArea = insets.getInsets(type)
            view.updatePadding(top = safeArea.top)

            insets
        }
        ViewCompat.requestApplyInsets(requireActivity().window.decorView)

        // Hands this fragment, which is a WebViewClientListener, to the web view as the first
        // argument.
        webView?.initWebView(this, null, null, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The decor view outlives this fragment, so the listener is cleared here to stop it
        // padding a destroyed view.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
    }

    override fun onPageStarted(url: String?) {
        titleView.text = "읽어들이는중"
        urlView.visibility = View.GONE
    }

    override fun onPageFinished(url: String?) {
        // Without a web view there is no title to read, so the header keeps its placeholder.
        val wv = webView ?: return

        val parseUrl = Uri.parse(url).host
        val tx = wv.title

        // A title that is just a URL is replaced by the host
        when {
            tx?.startsWith("http://") == true -> titleView.text = parseUrl
            tx?.startsWith("https://") == true -> titleView.text = parseUrl
            else -> titleView.text = wv.title
        }

        // The URL line shows only the host, never the path or query.
        urlView.text = parseUrl
        urlView.visibility = View.VISIBLE
    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        return false
    }
}
