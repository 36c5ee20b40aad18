package app.bridge;

import android.webkit.WebView;

/** What a page does, handed on by FragmentWebViewClient to its fragment or activity. */
public interface WebViewClientListener {
    void visiableWebView(WebView webView);

    boolean shouldOverrideUrlLoading(String url);

    void onPageStarted(String url);

    void onPageFinished(String url);
}
