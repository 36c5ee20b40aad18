/*
 * Tests WMainActivity's web view under Robolectric. Every test first calls launch(), which starts
 * the local shop server from Harness and brings the activity to a loaded shop page. The test then
 * calls the view's web client, chrome client, download listener or "wisa" bridge object directly
 * and checks what the app started, loaded, evaluated, stored or sent to the server. The system's
 * answers are played by hand: answer() handles permission requests, receiveResult delivers
 * activity results and idle() advances the looper. The three shadows at the end supply the media
 * scanner, the parsing of a file chooser's result and startActivityIfNeeded.
 */
package kr.co.fenlera.base

import android.Manifest
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import app.intro.SubNaviWebFragment
import app.storage.prefs.AppPreferences
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.CaptureActivity
import com.google.zxing.qrcode.QRCodeWriter
import extension.AppSingleton
import kr.co.fenlera.base.component.BridgeEvent
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers
import stubs.ShopServer
import java.io.File
import java.time.Duration

/** WMainActivity's web view: set-up, client, chrome client, downloads and the "wisa" bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Scanner::class, ChooserResult::class, IfNeeded::class])
class WebViewTest {
    private lateinit var shop: ShopServer
    private lateinit var controller: ActivityController<WMainActivity>
    private lateinit var main: WMainActivity
    private lateinit var webView: WWebView
    private lateinit var base: String
    /**
     * This is a getter, so it reads the main that the current test's launch() set; using it before
     * launch() fails on the uninitialized lateinit property.
     */
    private val prefs get() = main.getSharedPreferences("_pref_app", 0)

    /** A later launch (permission notice and first-launch steps done before), up to the shop page loading. */
    private fun launch() {
        shop = Harness.startShop()
        base = shop.baseUrl()
        // laterLaunch skips the permission notice and the first-launch steps, so the tests start
        // from an activity that already has its web root fragment.
        controller = Harness.laterLaunch()
        main = controller.get()
        webView = main.findWebRootFragment()!!.webView!!
        Harness.loadedUrl(main)
    }

    @After
    fun stop() {
        shop.stop()
        // A module that a test adds to the shared AppSingleton would otherwise stay registered for
        // the tests that run after it in the same process.
        AppSingleton.instance.listeners.clear()
        // FileProvider keeps the folders of the first test that used it; each test has its own
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /**
     * Moves the main looper's clock on by millis and runs each task that falls due; with 0 it runs
     * only what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun next() = shadowOf(main).nextStartedActivity
    private fun loaded() = shadowOf(webView).lastLoadedUrl

    @Test
    fun webViewIsSetUpAndLoadsTheShop() {
        launch()
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportMultipleWindows()
            && settings.cacheMode == WebSettings.LOAD_NO_CACHE && settings.mixedContentMode == WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        // The user agent keeps the platform string and appends the app's package name and core
        // version, which is what the suffix match checks.
        assertTrue(settings.userAgentString.endsWith(" WISAAPP/kr.co.fenlera.base/wmgkcore_v3.1.7/Android"))
        // A javascript: URL passed to loadPage reaches loadUrl rather than evaluateJavascript, so
        // it shows up as the last loaded URL.
        webView.loadPage("javascript:f()")
        assertEquals("javascript:f()", loaded())
    }

    @Test
    fun routing() {
        launch()
        // Returns shouldOverrideUrlLoading's answer: false leaves the URL to the web view, and
        // true means the app handled it itself, usually by starting an activity.
        fun open(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, Harness.request(url))
        assertFalse(open("$base/goods/1"))
        assertTrue(open("$base/a.mp4"))
        assertEquals("$base/a.mp4 video/*", next().run { "$dataString $type" })
        for (url in listOf("https://m.ahnlab.com/kr/site/download/v3", "ispmobile://pay?x=1")) {
            assertTrue(open(url))
            assertEquals(url, next().dataString)
        }
        // This intent names a package that nothing resolves at first, so the app falls back and
        // the fallback URL decides the outcome.
        val pay = "intent://pay#Intent;scheme=isp;package=kvp.jjy.Misp;"
        assertTrue(open(pay + "S.browser_fallback_url=https%3A%2F%2Fx.test%2Ffb;end"))
        // An https fallback is loaded in the web view itself.
        assertEquals("https://x.test/fb", loaded())
        assertTrue(open(pay + "S.browser_fallback_url=javascript%3Af();end"))
        // A javascript: fallback is not loaded; the app opens the market's details page for the
        // intent's package instead.
        assertEquals("market://details?id=kvp.jjy.Misp", next().dataString)
        // Flag 1 is Intent.URI_INTENT_SCHEME; once something resolves the parsed intent, the app
        // starts it with its scheme and package and adds the BROWSABLE category.
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent.parseUri(pay + "end", 1), ResolveInfo())
        assertTrue(open(pay + "end"))
        assertEquals("isp://pay kvp.jjy.Misp {android.intent.category.BROWSABLE}", next().run { "$dataString ${`package`} $categories" })
        // A page's chat login intent can't name another component
        assertTrue(open("intent:#Intent;action=com.kakao.talk.intent.action.CAPRI_LOGGED_IN_ACTIVITY;component=kr.co.fenlera.base/.core.WSettingActivity;end"))
        // The named component is removed (null), and the intent gets the BROWSABLE category.
        assertEquals("null {android.intent.category.BROWSABLE}", next().run { "$component $categories" })
        // The .apk is downloaded first and the installer is started later, so the test waits until
        // an activity has been started.
        assertTrue(open("$base/app.apk"))
        Harness.runUntil("the installer") { shadowOf(main).peekNextStartedActivity() != null }
        val install = next()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("kr.co.fenlera.base.provider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The file holds the server's catch-all page, which echoes the request path, so the copy
        // read back through the FileProvider URI contains "/app.apk".
        assertTrue(main.contentResolver.openInputStream(install.data!!)!!.reader().readText().contains("/app.apk"))
    }

    @Test
    fun pageEvents() {
        launch()
        val client = webView.wWebClient!!
        val bar = main.findViewById<ProgressBar>(R.id.wisa_webview_progress)
        // Stored user info gives the logout a member to report to the server.
        AppPreferences(main).saveUserInfo(JSONObject().put("userId", "tester"))
        // Starting the logout exec page clears the stored user info and makes the app report
        // tester's login state, which the server records as "N".
        client.onPageStarted(webView, "$base/main/exec.php?exec_file=member/logout.exe.php", null)
        Harness.runUntil("the logout") { shop.loginStats["tester"] == "N" }
        assertNull(AppPreferences(main).getUserInfo())
        webView.webChromeClient!!.onProgressChanged(webView, 60)
        idle(1000)
        // While loading at 60 percent, the progress bar is fully opaque.
        assertEquals("1.0 60", "${bar.alpha} ${bar.progress}")
        // The safe-area insets are read from prefs when the page becomes visible and are injected
        // as CSS variables in px; 24f prints as "24.0px".
        prefs.edit().putFloat("kSafeAreaTop", 24f).putFloat("kSafeAreaBottom", 16f).commit()
        client.onPageCommitVisible(webView, base)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.contains("'--safe-magicapp-top','24.0px'") && script.contains("'--safe-magicapp-bottom','16.0px'"))
        idle(2000)
        // Two seconds after the commit, the bar has faded to alpha 0 with its progress at 100.
        assertEquals("0.0 100", "${bar.alpha} ${bar.progress}")
        // Overrides are keyed by file name; a request for a matching file returns the server's
        // answer for that path with the override text appended at the end.
        client.cssOverrides["shop.css"] = "b{}"
        val css = client.shouldInterceptRequest(webView, Harness.request("$base/css/shop.css"))!!.data.readBytes().toString(Charsets.UTF_8)
        // The local server answers any unknown path with an HTML page, which is why the body
        // starts with a doctype and ends with "</html>" followed by "b{}".
        assertTrue(css, css.startsWith("<!DOCTYPE html>") && css.contains("/css/shop.css") && css.endsWith("</html>b{}"))
        // A file with no override gives null, so the web view loads it normally.
        assertNull(client.shouldInterceptRequest(webView, Harness.request("$base/css/other.css")))
    }

    @Test
    fun downloads() {
        launch()
        val downloadListener = shadowOf(webView).downloadListener
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The text of a data URL is percent-decoded and written to the public Downloads folder:
        // "a%20b" becomes "a b".
        downloadListener.onDownloadStart("data:text/plain,a%20b", "UA", null, "text/plain", 3)
        assertEquals("a b", folder.listFiles()!!.single().readText())
        folder.listFiles()!!.single().delete()
        // A base64 data URL is decoded to bytes, and the file's extension comes from its mime
        // type.
        downloadListener.onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "UA", null, "image/png", 8)
        val saved = folder.listFiles()!!.single()
        assertEquals("png", saved.extension)
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), saved.readBytes())
        val notification = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(saved.name, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("image/*", shadowOf(notification.contentIntent).savedIntent.type)
        downloadListener.onDownloadStart("blob:$base/f1", "UA", null, "text/csv", 8)
        // A blob URL is handled by evaluating a script in the page that reads the blob with an
        // XMLHttpRequest.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("xhr.open('GET', 'blob:$base/f1', true)"))
        // An http URL goes to DownloadManager, with the title taken from the Content-Disposition
        // filename.
        downloadListener.onDownloadStart("$base/files/a.pdf", "UA/1", "attachment; filename=\"a.pdf\"", "application/pdf", 8)
        val downloadRequest = shadowOf(shadowOf(main.getSystemService(DownloadManager::class.java)).getRequest(0))
        val headers = downloadRequest.requestHeaders.associate { it.first to it.second }
        // The request carries a cookie header that marks the device as the app, together with the
        // user agent that the page passed in.
        assertTrue(headers["cookie"]!!.contains("wisamall_access_device=APP"))
        assertEquals("a.pdf UA/1", "${downloadRequest.title} ${headers["User-Agent"]}")
    }

    @Test
    fun jsDialogs() {
        launch()
        val chromeClient = webView.webChromeClient!!
        val confirmed = ArrayList<JsResult>()
        // Each JsResult adds itself to confirmed when it is confirmed.
        val results = List(3) { JsResult { confirmed.add(it) } }
        fun click(button: Int) {
            getLatestAlertDialog().getButton(button).performClick()
            // Clicking only posts the dismissal and the result; idle() lets them run before the
            // next check.
            idle()
        }
        chromeClient.onJsAlert(webView, base, "hello", results[0])
        assertEquals("hello", shadowOf(getLatestAlertDialog()).message)
        click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(getLatestAlertDialog().isShowing)
        chromeClient.onJsConfirm(webView, base, "sure?", results[1])
        click(AlertDialog.BUTTON_POSITIVE)
        chromeClient.onJsConfirm(webView, base, "sure?", results[2])
        click(AlertDialog.BUTTON_NEGATIVE)
        // The alert's OK and the first confirm's OK confirm their results; the third confirm's
        // negative button cancels its result, so that result is not in the list.
        assertEquals(results.take(2), confirmed)
        assertTrue(shadowOf(results[2]).wasCancelled())
    }

    /** The system's permission dialog, answered: returns the permissions asked. */
    private fun answer(allow: Boolean): List<String> {
        // The system's permission dialog appears as an activity that main started for a result,
        // and the requested names are in its extras.
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Granting on the application as well makes later permission checks agree with the answer
        // sent back.
        if (allow) shadowOf(main.application).grantPermissions(*names)
        shadowOf(main).receiveResult(ask, RESULT_OK, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (allow) 0 else -1 }))
        return names.toList()
    }

    @Test
    fun fileChooser() {
        launch()
        val mainShadow = shadowOf(main)
        var got: Array<Uri>? = null
        // Opens a chooser that accepts one mime type and stores whatever the page callback
        // receives in got.
        fun choose(type: String) = webView.webChromeClient!!.onShowFileChooser(webView, { got = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
        })
        choose("image/*")
        // An image type makes the app ask for CAMERA first; when that is denied, it still opens a
        // picker for the type.
        assertEquals(listOf(Manifest.permission.CAMERA), answer(false))
        val pick = mainShadow.nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        // Setting got to an empty array makes the null that a cancelled pick passes back visible.
        got = arrayOf()
        mainShadow.receiveResult(pick, RESULT_CANCELED, null)
        assertNull(got)
        choose("image/*")
        answer(true)
        val camera = mainShadow.nextStartedActivityForResult.intent
        // With the camera allowed, the chooser offers a camera intent among its initial intents,
        // and that intent writes to a FileProvider URI.
        val output = (camera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("kr.co.fenlera.base.provider", output.authority)
        mainShadow.receiveResult(camera, RESULT_OK, null)
        // A camera result with RESULT_OK and no data is answered with that output URI.
        assertEquals(listOf(output), got!!.toList())
        // A pdf needs no camera, so the picker is started at once and its data URI is passed back
        // through the ChooserResult shadow.
        choose("application/pdf")
        val document = Uri.parse("content://docs/1")
        mainShadow.receiveResult(mainShadow.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(document))
        assertEquals(listOf(document), got!!.toList())
    }

    @Test
    fun permissions() {
        launch()
        val chromeClient = webView.webChromeClient!!
        val got = ArrayList<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(base)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { got.add(resources.size.toString()) }
            override fun deny() {}
        }
        // With no location permission, the prompt asks the system first; the denial answers the
        // origin with allow false and retain true.
        chromeClient.onGeolocationPermissionsShowPrompt(base) { origin, allow, keep -> got.add("$origin $allow $keep") }
        answer(false)
        chromeClient.onPermissionRequest(request)
        // A media request for video and audio asks for CAMERA and RECORD_AUDIO; once they are
        // allowed, both resources are granted, which records "2".
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), answer(true))
        // With both permissions already held, a repeat request is granted without asking again.
        chromeClient.onPermissionRequest(request)
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With location already granted, the prompt is answered at once with allow true and retain
        // false.
        chromeClient.onGeolocationPermissionsShowPrompt(base) { origin, allow, keep -> got.add("$origin $allow $keep") }
        assertEquals(listOf("$base false true", "2", "2", "$base true false"), got)
    }

    @Test
    fun windows() {
        // Registered before the launch: the first-launch steps run with a module, and don't crash
        val crashes = ArrayList<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The module adds to the settings, the user agent and the JavaScript interfaces; the
        // checks that follow show that sub-windows get all three.
        AppSingleton.instance.listeners.add(object : AppSingleton.Module {
            override fun applySettings(settings: WebSettings) { settings.minimumFontSize = 20 }
            override fun getAgent(agent: String) = "$agent EXT/1"
            override fun addJavascriptInterfaces(webView: WebView) = webView.addJavascriptInterface(this, "ext")
            override fun onIntent(activity: Activity, intent: Intent) {}
        })
        launch()
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
        // Asks the chrome client for a new window through a WebViewTransport message; if the
        // client agrees, it adds a SubNaviWebFragment whose web view is the one placed in the
        // transport, and the function returns null if the client refuses.
        fun open(): SubNaviWebFragment? {
            val transport = webView.WebViewTransport()
            if (!webView.webChromeClient!!.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))) return null
            idle()
            val sub = main.supportFragmentManager.findFragmentByTag("SubNaviWebFragment") as SubNaviWebFragment
            assertSame(transport.webView, sub.webView)
            return sub
        }
        val sub = open()!!
        val subWebView = sub.webView!!
        assertTrue(subWebView.settings.userAgentString.endsWith("/wmgkcore_v3.1.7/Android EXT/1") && subWebView.settings.minimumFontSize == 20)
        assertNotNull(shadowOf(subWebView).getJavascriptInterface("ext"))
        // While a sub-window is open, a second request is refused.
        assertNull(open())
        subWebView.loadUrl("$base/event/1.php")
        subWebView.webViewClient.onPageFinished(subWebView, "$base/event/1.php")
        // After the page finishes, the sub-window's title shows the page's host.
        assertEquals("127.0.0.1", sub.requireView().findViewById<TextView>(R.id.wisa_subnavi_title).text)
        sub.requireView().findViewById<View>(R.id.wisa_subnavi_finish).performClick()
        idle()
        assertFalse(sub.isAdded)
        val secondSub = open()!!
        // A page closing its own window also removes the fragment and clears the root fragment's
        // new-window flag.
        secondSub.webView!!.webChromeClient!!.onCloseWindow(secondSub.webView!!)
        idle()
        assertFalse(secondSub.isAdded || main.findWebRootFragment()!!.isOpenNewWindow)
    }

    /**
     * The page reaches the app through the JavaScript interface named "wisa", which is a
     * BridgeEvent.
     */
    private fun bridge() = shadowOf(webView).getJavascriptInterface("wisa") as BridgeEvent

    @Test
    fun bridgeScreens() {
        launch()
        val bridge = bridge()
        // Pairs each bridge call with a piece of the started intent's URI form; in that form,
        // movePage's "goods/2" is encoded as goods%2F2.
        val calls = listOf<Pair<() -> Unit, String>>(
            { bridge.browserUrl("https://x.test/") } to "https://x.test/",
            { bridge.goGPSConfig() } to "action=android.settings.LOCATION_SOURCE_SETTINGS;",
            { bridge.goNotice() } to ".WNofiActivity;",
            { bridge.goSetting() } to ".WSettingActivity;",
            { bridge.movePage("goods/2") } to ".WMainActivity;S.page=goods%2F2;S.type=load_page;")
        var started = Intent()
        for ((call, uri) in calls) {
            call()
            started = next()
            assertTrue(started.toUri(0), started.toUri(0).contains(uri))
        }
        // Passing the last intent, which targets WMainActivity with page and type extras, back as
        // a new intent makes the app load the page under the shop's base URL.
        controller.newIntent(started)
        assertEquals("$base/goods/2", loaded())
        bridge.shareUrl("""{"url":"$base/goods/1"}""")
        // shareUrl reads JSON and starts a chooser whose wrapped intent carries the URL as its
        // text.
        assertEquals("$base/goods/1", next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun bridgeScannerAnswersTheDecodedCode() {
        launch()
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        // The page asks for a scan; the camera app answers with the picture
        fun scan(picture: Bitmap) {
            // The scan starts CaptureActivity for a result; it takes its picture from the camera
            // app and decodes it, and the test passes its result back to main.
            bridge().scanner("onScan")
            val request = shadowOf(main).nextStartedActivityForResult.intent
            val capture = Robolectric.buildActivity(CaptureActivity::class.java, request).setup().get()
            val camera = shadowOf(capture).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
            shadowOf(capture).receiveResult(camera, RESULT_OK, Intent().putExtra("data", picture))
            assertTrue(capture.isFinishing)
            shadowOf(main).receiveResult(request, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        }
        val matrix = QRCodeWriter().encode("FENLERA-GOODS-7", BarcodeFormat.QR_CODE, 200, 200)
        // Pixel i sits at column i % 200 and row i / 200, so every module set in the matrix
        // becomes a black pixel.
        scan(Bitmap.createBitmap(IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        val callback = """javascript:onScan({"text":"FENLERA-GOODS-7","format":"QR_CODE"})"""
        assertEquals(callback, loaded())
        scan(Bitmap.createBitmap(IntArray(200 * 200) { Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        // A blank picture decodes to nothing, so the page gets no new callback and the last loaded
        // URL is still the first one.
        assertEquals(callback, loaded())
    }

    @Test
    fun bridgeData() {
        launch()
        val bridge = bridge()
        // The bridge's device id is the same one the app sent in its first API request.
        assertEquals(shop.apiRequests[0]["device_id"], bridge.deviceId())
        assertEquals("${Build.VERSION.RELEASE} 1.0", "${bridge.osVersion()} ${bridge.version()}")
        val locationManager = shadowOf(main.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("N", bridge.isGpsEnabled())
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals("Y", bridge.isGpsEnabled())
        // The contacts provider returns one row, in the requested projection, only for the data
        // row with id 7.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
                MatrixCursor(projection).apply { if (uri.lastPathSegment == "7") addRow(arrayOf("Kim", "010-1234-5678")) }
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        })
        bridge.contact("onContact")
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)
        val picked = Intent().setData(Uri.parse("content://com.android.contacts/data/7"))
        shadowOf(main).receiveResult(pick, RESULT_OK, picked)
        // The picked contact is passed to the named callback as JSON with a name and a number.
        assertEquals("""javascript:onContact({"name":"Kim","number":"010-1234-5678"})""", loaded())
        prefs.edit().putString("kGCM_KEY", "token-1").commit()
        // With a push token in prefs, saving the member's login makes the app report login state
        // "Y" and link the token to the member on the server.
        bridge.saveMinfo("tester", "test1234")
        Harness.runUntil("login and matching") { shop.loginStats["tester"] == "Y" && shop.matches["token-1"] == "tester" }
        assertEquals("test1234", AppPreferences(main).getUserInfo()!!.getString("password"))
        // The password comes back through AppPreferences, yet no value in these prefs contains it
        // as plain text.
        assertFalse(prefs.all.toString().contains("test1234"))
    }

    @Test
    fun bridgeMarketing() {
        launch()
        val bridge = bridge()
        val device = shop.apiRequests[0]["device_id"]
        // Waits until the server holds this device's consent answer.
        fun agreed(agree: String) = Harness.runUntil("consent $agree") { shop.pushAgrees[device] == agree }
        // The bridge shows a consent popup; accepting it sends "Y" to the server, and the answer
        // then reaches the page's callback.
        bridge.marketingAgree("onAgree")
        Harness.runUntil("the consent popup") { getLatestAlertDialog() != null }
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        agreed("Y")
        Harness.runUntil("the page's callback") { loaded() == """javascript:onAgree({"agree":"Y"})""" }
        // The popup takes its title and text from the JSON; the negative button sends "N".
        bridge.marketingPopup("""{"title":"혜택 알림","content":"받으시겠습니까?"}""")
        val popup = getLatestAlertDialog()
        assertEquals("혜택 알림", shadowOf(popup).title)
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        agreed("N")
    }
}

/** The media scanner's part: reports the scanned file. */
@Implements(MediaScannerConnection::class)
class Scanner {
    companion object {
        /**
         * Calls the completion listener at once with the first path and its file URI; any other
         * paths are not reported.
         */
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>, types: Array<String>?, done: MediaScannerConnection.OnScanCompletedListener) =
            done.onScanCompleted(paths[0], Uri.fromFile(File(paths[0])))
    }
}

/** The web view provider's part, which Robolectric lacks: the picked file of a chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        /**
         * Gives a one-element array holding the picked URI only for RESULT_OK with data; a cancel
         * or an empty result gives null.
         */
        @JvmStatic
        @Implementation
        fun parseResult(code: Int, data: Intent?) = data?.data?.takeIf { code == RESULT_OK }?.let { arrayOf(it) }
    }
}

/** The system's part of startActivityIfNeeded, which Robolectric hands to a service that records nothing. */
@Implements(Activity::class)
class IfNeeded : ShadowActivity() {
    /**
     * Starts the intent through startActivity, so the test can read it with nextStartedActivity,
     * and reports true; the request code and options are ignored.
     */
    @Implementation
    fun startActivityIfNeeded(intent: Intent, requestCode: Int, options: Bundle?) = true.also { realActivity.startActivity(intent) }
}
