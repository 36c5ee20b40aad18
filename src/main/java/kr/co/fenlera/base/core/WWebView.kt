/*
 * Hosts the app's configured WebView. initWebView sets up settings, the user agent, cookies, the
 * JavaScript bridge and the clients, and loadPage turns a page name into a URL built on the stored
 * API base. The companion's downloadFile routes each download by URL kind: data URLs are decoded
 * to the public Downloads folder by saveDataUrl, blob URLs are turned into data URLs by page
 * JavaScript, and the rest go to DownloadManager. The overridden setWebViewClient keeps wWebClient
 * in step with the installed client, and scroll deltas are passed to every entry in
 * scrollListeners.
 */
package kr.co.fenlera.base.core

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment

import app.intro.BaseActivityFragment
import app.bridge.FragmentWebViewClient
import app.bridge.WebChromeHandler
import app.bridge.WebViewClientListener
import app.storage.prefs.AppPreferences
import app.storage.prefs.CookieCallback
import app.ui.CookieSetup
import app.ui.DownloadHandler
import app.ui.MediaScanCallback
import app.ui.ScrollListener

import extension.AppSingleton

import kr.co.fenlera.base.component.BridgeEvent
import kr.co.fenlera.base.core.fragments.WebFragment

import kr.co.fenlera.base.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WWebView : WebView {

    /**
     * Set only by the setWebViewClient override, which stores the client when it is a
     * FragmentWebViewClient and null for any other client.
     */
    var wWebClient: FragmentWebViewClient? = null
    var startPage: String? = null
    /**
     * This is a getter, so each read builds a new AppPreferences from the current context instead
     * of caching one.
     */
    private val appInfo: AppPreferences get() = AppPreferences(context)
    /**
     * Both constructors only delegate to WebView, and all configuration waits for initWebView.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Derives a file extension and a media type from the data URL header, decodes the payload,
     * writes it under a millisecond-timestamp name, then asks the media scanner to index the file.
     * A URL with no comma makes substring throw StringIndexOutOfBoundsException, which is not an
     * IOException.
     */
    @Throws(IOException::class)
    fun saveDataUrl(url: String) {
        val storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        // For "data:image/png;base64,AAAA" the text between the first slash and the first comma is
        // "png;base64", and cutting at ";" leaves "png", so the file is named like
        // "1700000000000.png".
        val mimiType = url.substring(url.indexOf("/", 0) + 1, url.indexOf(",", 0)).substringBefore(";")
        val fileName = System.currentTimeMillis().toString() + "." + mimiType
        val file = File(storage, fileName)
        // The folder must exist before createNewFile, or createNewFile throws IOException.
        if (!storage.exists()) storage.mkdirs()
        if (!file.exists()) file.createNewFile()

        val dataHeader = url.substring(url.indexOf(",", 0) + 1)
        // Base64 with ";base64", else percent-encoded text
        val decodedFile: ByteArray = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(dataHeader, Base64.DEFAULT) else Uri.decode(dataHeader).toByteArray()
        // The use block closes the stream even if write throws.
        FileOutputStream(file).use { os -> os.write(decodedFile) }

        // 미디어 스캔
        val mediaType = url.substring(url.indexOf(":",0) + 1, url.indexOf("/", 0))
        // The media type is the text between the first colon and the first slash, for example
        // "image" in "data:image/png;base64,...". It is passed on with the file name to the scan
        // callback.
        MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null,
            MediaScanCallback(
                this,
                fileName,
                mediaType
            )
        )
    }

    /**
     * The fragment must be a BaseActivityFragment, or the bridge cast below throws
     * ClassCastException. AppSingleton.instance must be non-null, or the !! calls throw. Only a
     * WebFragment gets the chrome handler, and only a WebViewClientListener gets page events.
     */
    fun initWebView(fragment: Fragment, mallUrl: String?, destination: String?, extras: HashMap<String?, String?>?) {
        val context: Context = fragment.requireContext()

        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val webSettings = settings

        webSettings.javaScriptEnabled = true

        // 등록된 확장 모듈에 설정 전달
        AppSingleton.instance!!.applySettings(webSettings)

        // 그래픽 가속을 하드웨어 가속으로
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // 앱 캐시 설정
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // 화면맞춤 설정
        webSettings.useWideViewPort = true

        webSettings.domStorageEnabled = true

        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        // 화면 줌 설정
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // Fixing text zoom at 100 keeps page text at the size the page sets, whatever the system
        // font scale is.
        webSettings.textZoom = 100

        //유저 에이전트 설정 응용 단계에서 추가가 가능하도록 설정
        var agentSetting: String = webSettings.userAgentString + " WISAAPP/" + (context.packageName ?: "") + "/wmgkcore_v3.1.7/Android"
        // Registered modules get the combined agent string and return the final one, so they can
        // append to it or replace it.
        agentSetting = AppSingleton.instance!!.getAgent(agentSetting)
        webSettings.userAgentString = agentSetting

        // mixedContentMode
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webSettings.setGeolocationEnabled(true)

        webSettings.defaultTextEncodingName = "utf-8"

        // 멀티 윈도우 허용
        webSettings.javaScriptCanOpenWindowsAutomatically = true // 자바스크립트를 이용한 새창 띄우기 허용
        webSettings.setSupportMultipleWindows(true) // 새창 띄우기 허용
        webSettings.mediaPlaybackRequiresUserGesture = false // 미디어 자동 재생 설정 해제

        // 쿠키설정
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Third-party cookies are enabled per WebView, so this applies only to this view.
        cookieManager.setAcceptThirdPartyCookies(this, true)

        startPage = mallUrl


        // Pages reach BridgeEvent through a global object named by the second argument.
        addJavascriptInterface(BridgeEvent(fragment as BaseActivityFragment, this), "wisa")
        // 등록된 확장 모듈의 자바스크립트 인터페이스 추가
        AppSingleton.instance!!.addJavascriptInterfaces(this)
        if (fragment is WebFragment) {
            webChromeClient = WebChromeHandler(fragment)
        }


        // This must run before the pageListener assignment below, because the setWebViewClient
        // override is what fills wWebClient. Otherwise the safe call would skip the listener.
        setWebViewClient(FragmentWebViewClient(this, fragment))
        val cookieSetup = CookieSetup(destination, extras, this)
        val cookiePrefs = AppPreferences(fragment.requireContext())
        // The device cookie goes to apiUrl when no cookieUrl is stored, and to cookieUrl
        // otherwise. The second CookieCallback argument (0 or 1) records which case ran.
        if (cookiePrefs.cookieUrl.isEmpty()) {
            CookieManager.getInstance().setCookie(cookiePrefs.apiUrl, "wisamall_access_device=APP", CookieCallback(cookieSetup, 0))
        } else {
            CookieManager.getInstance().setCookie(cookiePrefs.cookieUrl, "wisamall_access_device=APP", CookieCallback(cookieSetup, 1))
        }
        if (fragment is WebViewClientListener) {
            wWebClient?.pageListener = fragment
        }
        // Downloads started by the page go to DownloadHandler, with this view attached.
        setDownloadListener(DownloadHandler(this))
    }

    /**
     * Routing example: the exact apiUrl gets the stored kUrlParam appended after "?". An empty
     * param leaves a trailing "?". Absolute http(s) URLs and "javascript" URLs load as given.
     * Anything else, such as "shop/list", becomes apiUrl + "/shop/list".
     */
    fun loadPage(page: String) {
        if (page == appInfo.apiUrl) {
            val urlParam = appInfo.prefs.getString("kUrlParam", "")!!
            loadUrl("$page?$urlParam")
        } else if (page.startsWith("http://") || page.startsWith("https://")) {
            loadUrl(page)
        } else if (page.startsWith("javascript")) {
            loadUrl(page)
        } else {
            loadUrl(appInfo.apiUrl + "/" + page)
        }
    }

    /**
     * Listeners are added from outside; removing one is also up to its owner.
     */
    val scrollListeners: ArrayList<ScrollListener> = ArrayList()

    override fun onScrollChanged(l: Int, t: Int, oL: Int, oT: Int) {
        super.onScrollChanged(l, t, oL, oT)
        // t and oT are the new and old vertical scroll offsets, so scrolling from 250 to 300
        // reports 50. Scrolling back up gives a negative value.
        val yMoved = t - oT
        scrollListeners.forEach { scrollListener -> scrollListener.onScrolled(yMoved) }
    }

    /**
     * The cast runs after super has already installed the client, so any client other than
     * WebChromeHandler or null throws ClassCastException while still installed.
     */
    override fun setWebChromeClient(client: WebChromeClient?) {
        super.setWebChromeClient(client)
        // WebChromeHandler 또는 null 만 허용
        client as WebChromeHandler?
    }

    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)
        // A plain WebViewClient, as set in WebFragment.onDestroyView, clears wWebClient.
        wWebClient = if (client is FragmentWebViewClient) {
            client
        } else {
            null
        }
    }

    companion object {
        /**
         * Picks one of three paths by URL kind: data URLs are written locally, blob URLs are
         * fetched inside the page, and all other URLs are queued with the system DownloadManager.
         */
        fun downloadFile(view: WWebView, url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
            if (URLUtil.isDataUrl(url)) {
                try {
                    view.saveDataUrl(url)
                } catch (e: IOException) {
                    // Only IOException is caught here, so a malformed data URL's
                    // StringIndexOutOfBoundsException still propagates.
                    e.printStackTrace()
                }
            } else if (url.startsWith("blob:")) {
                // A blob URL only exists inside the page, so the script reads the blob there,
                // turns it into a data URL with FileReader, and clicks a download anchor. The page
                // then offers a data URL, the form the first branch can save.
                val base64DataFunction = """
                                javascript: var xhr = new XMLHttpRequest();
                                xhr.open('GET', '$url', true);
                                xhr.setRequestHeader('Content-type','$mimeType;charset=UTF-8');
                                xhr.responseType = 'blob';
                                xhr.onload = function(e) {
                                    if (this.status == 200) {
                                        var blobFile = this.response;
                                        var reader = new FileReader();
                                        reader.readAsDataURL(blobFile);
                                        reader.onloadend = function() {
                                            let tag = document.createElement('a');
                                            tag.setAttribute('href',reader.result);
                                            tag.setAttribute('download','');
                                            tag.click();
                                        }
                                    }
                                };
                                xhr.send();
                            """.trimIndent()
                view.evaluateJavascript(base64DataFunction, null)
            } else {
                val request = DownloadManager.Request(Uri.parse(url))
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                // Sending the WebView's cookies and user agent lets the server treat the request
                // as the same session as the page.
                val cookies = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("cookie", cookies)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription(view.appInfo.appName + " 파일 다운로드중")
                request.setTitle(fileName)
                request.setAllowedOverMetered(true)
                request.setAllowedOverRoaming(true)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name comes from guessFileName, which uses the URL, the
                // Content-Disposition header and the MIME type.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val downloader = view.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloader.enqueue(request)
            }
        }

        fun showDownloadNotification(view: WWebView, title: String?, mimeType: String, data: Uri?) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.setDataAndType(data, "$mimeType/*")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(
                view.context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE
            )

            val notificationManager =
                view.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The stored accountId serves as the channel id.
            val id = view.appInfo.accountId
            val name = view.appInfo.appName + " 알림"

            val mChannel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every call is harmless.
            notificationManager.createNotificationChannel(mChannel)

            val notification = NotificationCompat.Builder(view.context, id)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(view.appInfo.appName + " 파일 다운로드")
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).build()

            // A fixed notification id means each new download notification replaces the previous
            // one.
            notificationManager.notify(85851, notification)
        }
    }
}
