/*
 * Routes a WebFragment's WebView navigation, page events and stylesheet requests.
 * shouldOverrideUrlLoading first tries handleCustomUrl, which sends video links, package
 * downloads, store links and non-web schemes to other apps through handleIntentUrl or
 * downloadAndInstall, and only then asks pageListener. Page start fades the progress bar in and
 * may trigger a native logout. Commit-visible injects safe-area CSS variables and then completes
 * the bar via animateProgressBar. shouldInterceptRequest appends text from cssOverrides to
 * matching stylesheets.
 */
package app.bridge

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import app.ui.BaseActivity
import config.AppConfig

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.URISyntaxException
import java.net.URL
import java.util.Collections
import java.util.Enumeration
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.fenlera.base.R
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.base.core.fragments.WebFragment

/**
 * Keeps the WWebView it drives, so fallback URLs load into that view rather than into whichever
 * view a callback passes.
 */
class FragmentWebViewClient(
    val webView: WWebView,
    fragment: Fragment
) : WebViewClient() {

    /**
     * Optional observer told about page start, finish, visibility and unhandled navigation; when
     * null, those notifications are skipped and only handleCustomUrl decides navigation.
     */
    var pageListener: WebViewClientListener? = null
    /**
     * The constructor argument must be a WebFragment; any other Fragment makes this cast throw
     * ClassCastException when the client is built.
     */
    val fragment = fragment as WebFragment
    /**
     * Maps a stylesheet file name, as URLUtil.guessFileName derives it from a request URL, to text
     * appended after that stylesheet; keys must match that derived name, e.g. main.css for a URL
     * ending in /css/main.css.
     */
    val cssOverrides = HashMap<String, String>()

    /**
     * Runs the blocking copy on the IO dispatcher, then resumes on the caller's context to build
     * and launch the installer intent; handleCustomUrl calls it from the main dispatcher, so
     * startActivity runs on the main thread.
     */
    suspend fun downloadAndInstall(fragment: Fragment, url: String) {
        val file = withContext(Dispatchers.IO) {
            // Downloads the package into external storage and returns its file name, or "" on failure
            try {
                // The name comes from the URL alone, so the same URL writes to the same file in
                // the storage root, and outputStream truncates any earlier copy.
                val name = URLUtil.guessFileName(url, null, null)
                URL(url).openStream().use { input ->
                    File(Environment.getExternalStorageDirectory(), name).outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                name
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
        }
        if (file.isNotEmpty()) {
            // The path is rebuilt from the returned name and matches the file written above.
            val install = File("${Environment.getExternalStorageDirectory()}/$file")
            val intent =
                Intent(Intent.ACTION_VIEW).apply {
                    // The content URI comes from a FileProvider whose authority is the configured
                    // app.id plus .provider; getUriForFile throws if that provider's paths do not
                    // cover this file.
                    setDataAndType(
                        FileProvider.getUriForFile(fragment.requireContext(), "${AppConfig.instance.getConfigValue("app.id")}.provider", install),
                        "application/vnd.android.package-archive"
                    )
                    // The receiving installer needs this grant to read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            fragment.startActivity(intent)
        }
    }

    /**
     * Returns true when the URL was handed off or deliberately consumed, and false when it cannot
     * be parsed or no activity accepts it, so shouldOverrideUrlLoading can then ask the listener.
     */
    fun handleIntentUrl(url: String): Boolean {
        Log.d("wingwin", "callApp: $url")
        var intent: Intent
        try {
            // Parsing happens before the scheme check, so even a plain custom-scheme URL that
            // fails intent-URI parsing returns false without being launched.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (ex: URISyntaxException) {
            Log.e("Browser", "Bad URI " + url + ":" + ex.message)
            return false
        }
        try {
            // Non-intent schemes are opened as a plain VIEW of the URI; if no app handles it, the
            // outer catch returns false.
            if (!url.startsWith("intent")) {
                fragment.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                return true
            } else {
                if (fragment.requireContext().packageManager.resolveActivity(intent, 0) == null) {
                    // No app can handle the intent: load the fallback web address, otherwise open the store page
                    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                    if (fallbackUrl != null && URLUtil.isNetworkUrl(fallbackUrl)) {
                        webView.loadUrl(fallbackUrl)
                        return true
                    }
                    // Without a package name nothing is launched, but the URL is still reported as
                    // handled.
                    val packageName = intent.getPackage()
                    if (packageName != null) {
                        try {
                            fragment.startActivity(
                                Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri())
                            )
                            return true
                        } catch (e: ActivityNotFoundException) {
                            // If no app answers the market scheme, the same package is opened on
                            // the web store page instead.
                            fragment.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    "https://play.google.com/store/apps/details?id=$packageName".toUri()
                                )
                            )
                            return true
                        }
                    }
                    return true
                } else {
                    val token = ";"
                    val input: CharSequence = url
                    val r = Pattern.compile(token)
                    val m = r.matcher(input)
                    val ret = if (m.find()) {
                        val list = ArrayList<String>(10)
                        var start = 0
                        do {
                            list.add(input.subSequence(start, m.start()).toString())
                            start = m.end()
                        } while (m.find())
                        list.add(input.subSequence(start, input.length).toString())
                        list
                    } else listOf(url)

                    // Drop trailing empty parts
                    var array: Array<String> = emptyArray()
                    if (ret.isNotEmpty()) {
                        // Walks back to the last non-empty part and keeps everything up to it, so
                        // the example above keeps three parts; if every part is empty, array stays
                        // empty.
                        for (listIndex in ret.indices.reversed()) {
                            if (ret[listIndex].isNotEmpty()) {
                                val index = listIndex + 1
                                array = ret.take(index).toTypedArray()
                                break
                            }
                        }
                    }
                    // One specific action part launches the parsed intent with startActivity right
                    // away; every other resolvable intent falls through to startActivityIfNeeded
                    // below.
                    for (item in array) {
                        if (item == "action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY") {
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.setComponent(null)
                            intent.setSelector(null)
                            fragment.startActivity(intent)
                            return true
                        }
                    }
                }
            }

            // Adding the browsable category and clearing component and selector means the launch
            // is resolved by action, data and category instead of an explicit target named in the
            // URL.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.setComponent(null);
            intent.setSelector(null)
            try {
                // Request code -1 asks for no result; true is returned once the call is made,
                // without checking its boolean result or whether the fragment has an activity.
                fragment.activity?.startActivityIfNeeded(intent, -1)
                return true
            } catch (e: ActivityNotFoundException) {
            }
            return false
        } catch (e: ActivityNotFoundException) {
            Log.e("error ===>", e.message!!)
            e.printStackTrace()
            return false
        }
    }

    /**
     * Decides by URL shape alone, in order: web .mp4 links go to a video player, web .apk links
     * are downloaded and installed, store or download-page links open externally, and any non-web
     * scheme goes to handleIntentUrl. Other web URLs, a failed launch, or a null request return
     * false so the WebView loads them itself.
     */
    fun handleCustomUrl(view: WebView?, request: WebResourceRequest?): Boolean {
        request?.let {
            it.url.toString().run {

                // If no player is installed the exception is swallowed and the method ends with
                // false, so the WebView loads the video itself.
                if ((startsWith("http://") || startsWith("https://")) && endsWith(".mp4")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(Uri.parse(this@run), "video/*")
                        }
                        fragment.startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                    }

                } else if ((startsWith("http://") || startsWith("https://")) && endsWith(".apk")) {
                    // The download runs in a new main-dispatcher scope not tied to the fragment's
                    // lifecycle, and true is returned at once so the WebView never navigates to
                    // the package URL.
                    CoroutineScope(Dispatchers.Main).launch {
                        downloadAndInstall(fragment, url = this@run)
                    }
                    return true
                } else if ((startsWith("http://") || startsWith("https://")) && run {
                        contains(
                            "market.android.com"
                        ) || contains("m.ahnlab.com/kr/site/download")
                    }) {
                    val uri = Uri.parse(this@run)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    try {
                        fragment.startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                    }

                } else if (!startsWith("http://") && !startsWith("https://")) {

                    // Both branches call handleIntentUrl, so every non-web URL, e.g. tel: or
                    // intent:, is handled the same way whichever pattern it matches.
                    if (contains("vguard")
                        || contains("droidxantivirus")
                        || contains("smhyundaiansimclick://")
                        || contains("smshinhanansimclick://")
                        || contains("smshinhancardusim://")
                        || contains("smartwall://")
                        || contains("appfree://")
                        || contains("v3mobile")
                        || endsWith(".apk")
                        || contains("market://")
                        || run {
                            contains("ansimclick")
                        }
                        || contains("market://details?id=com.shcard.smartpay")
                        || run {
                            contains("shinhan-sr-ansimclick://")
                        }
                    ) {
                        return handleIntentUrl(this@run)
                    } else return handleIntentUrl(this@run)
                }
            }


        }
        return false
    }

    /**
     * Animates the bar from its current value to 100 over 500 ms; when it already reads 100 the
     * animator is built but not started, and the bar fades from opaque to transparent over 400 ms
     * instead. The listener hears about visibility even when no bar is found.
     */
    fun animateProgressBar(view: WebView) {
        val progress = fragment.view?.findViewById<ProgressBar>(R.id.wisa_webview_progress)
        progress?.let {
            ObjectAnimator.ofInt(
                progress, "progress", 100
            ).apply {
                duration = 500
                addListener(ProgressBarAnimatorListener(progress))
                if (progress.progress == 100) {
                    with(progress) {
                        alpha = 1f
                        animate().alphaBy(1f).alpha(0f).setDuration(400L).start()
                    }
                } else {
                    start()
                }
            }
        }
        pageListener?.visiableWebView(view)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        val activity = fragment.activity
        activity?.let {

            // Safe-area insets are read from the app's shared preferences, defaulting to 0, and
            // written in pixels as CSS custom properties on the document root; e.g. a stored top
            // of 24.0 sets --safe-magicapp-top to 24.0px.
            val nprefApp = activity.getSharedPreferences(
                "_pref_app",
                Context.MODE_PRIVATE
            )
            val kSafeAreaTop =
                nprefApp.getFloat("kSafeAreaTop", 0f)
            val nprefApp2 = activity.getSharedPreferences(
                "_pref_app",
                Context.MODE_PRIVATE
            )

            // The optional chaining and empty catch keep the script from throwing on documents
            // where the root lookup or style update fails.
            val script = """
                try{
                    document.querySelector(':root')?.style.setProperty('--safe-magicapp-top','${kSafeAreaTop}px');
                    document.querySelector(':root')?.style.setProperty('--safe-magicapp-bottom','${
                nprefApp2.getFloat(
                    "kSafeAreaBottom",
                    0f
                )
            }px');                
                }catch(e){}
            """.trimIndent()
            webView.evaluateJavascript(script, ScriptResultCallback());
        }
        // Runs on each commit, so the bar completes as soon as the new page first draws instead of
        // waiting for onPageFinished.
        animateProgressBar(view)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pageListener?.onPageFinished(url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val progress = fragment.view?.findViewById<ProgressBar>(R.id.wisa_webview_progress)
        progress?.let {
            with(progress) {
                // Each new page load resets the bar to transparent and fades it in over 400 ms.
                alpha = 0f
                animate().alphaBy(0f).alpha(1f).setDuration(400L).start()
            }
        }
        // Loading the logout endpoint also logs out the native side; the host activity must be a
        // BaseActivity, since the cast throws otherwise, and the step is skipped when the fragment
        // has no activity.
        if (url.contains("exec_file=member/logout.exe.php")) {
            (fragment.activity as BaseActivity?)?.let {
                it.lifecycleScope?.launch {
                    it.logout()
                }
            }
        }
        pageListener?.onPageStarted(url)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Leaves SSL errors to the default WebViewClient handling, which cancels the load.
        super.onReceivedSslError(view, handler, error)
    }

    /**
     * Called on a background thread for each resource; only URLs containing .css with an entry in
     * cssOverrides are replaced, by a response streaming the original stylesheet fetched again
     * with URL.openStream followed by the override bytes, so the override rules come last in the
     * cascade.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val response = super.shouldInterceptRequest(view, request)
        if (request?.url != null) {
            val url = request.url
            val urlStr = url.toString()
            urlStr?.let {
                if (it.contains(".css")) {
                    val name = URLUtil.guessFileName(urlStr, null, null)
                    val text = cssOverrides[name]
                    text?.let { str ->
                        try {
                            val inputStream = URL(it).openStream()
                            val bytes = str.toByteArray(Charsets.UTF_8)
                            // Serve the original stylesheet followed by the override text
                            val enumeration: Enumeration<InputStream> = Collections.enumeration(
                                listOf(inputStream, ByteArrayInputStream(bytes))
                            )
                            return WebResourceResponse(
                                "text/css",
                                "utf-8",
                                SequenceInputStream(enumeration)
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // On any fetch failure the default response is returned, so the
                            // stylesheet loads normally and only the override is lost.
                            return response
                        }
                    }
                }
                return response
            }
            return response
        }
        return response
    }

    /**
     * Custom handling wins; the listener is asked only about URLs handleCustomUrl declined, and
     * any URL taken over by either shows a completed progress bar because no page load follows in
     * this view.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        var result = handleCustomUrl(view, request)
        pageListener?.let { listener ->
            if (!result) {
                result = listener.shouldOverrideUrlLoading(request?.url.toString())
            }
        }
        if (result) {
            view?.let { bindView ->
                animateProgressBar(bindView)
            }
        }
        return result
    }
}
