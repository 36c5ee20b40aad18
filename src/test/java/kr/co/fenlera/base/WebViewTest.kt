package kr.co.fenlera.base

import android.Manifest.permission.*
import android.app.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.ResolveInfo
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.*
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.webkit.*
import android.widget.*
import androidx.activity.result.ActivityResult
import app.bridge.*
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
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import stubs.ShopServer
import java.io.File
import java.time.Duration

/** WMainActivity's web view: set-up, client, chrome client, downloads and the "wisa" bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Scanner::class, ChooserResult::class, IfNeeded::class])
class WebViewTest {
    private lateinit var shop: ShopServer
    private lateinit var ctl: ActivityController<WMainActivity>
    private lateinit var main: WMainActivity
    private lateinit var web: WWebView
    private lateinit var base: String
    private val prefs get() = main.getSharedPreferences("_pref_app", 0)

    /** A later launch (permission notice and first-launch steps done before), up to the shop page loading. */
    private fun launch() {
        shop = Harness.startShop()
        base = shop.baseUrl()
        ctl = Harness.laterLaunch()
        main = ctl.get()
        web = main.findWebRootFragment()!!.webView!!
        Harness.loadedUrl(main)
    }

    @After
    fun stop() {
        shop.stop()
        AppSingleton.instance.listeners.clear()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun next() = shadowOf(main).nextStartedActivity
    private fun loaded() = shadowOf(web).lastLoadedUrl
    private fun req(u: String) = Harness.request(u)

    @Test
    fun setUp() {
        launch()
        val s = web.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled && s.supportMultipleWindows() && s.cacheMode == WebSettings.LOAD_NO_CACHE)
        assertTrue(s.userAgentString.endsWith(" WISAAPP/kr.co.fenlera.base/wmgkcore_v3.1.7/Android"))
        assertTrue(CookieManager.getInstance().getCookie(base).contains("wisamall_access_device=APP"))
        assertEquals("$base?device=app", loaded())
        for (page in listOf("https://x.test/a", "javascript:f()")) {
            web.loadPage(page)
            assertEquals(page, loaded())
        }
    }

    @Test
    fun routing() {
        launch()
        fun go(u: String) = web.webViewClient.shouldOverrideUrlLoading(web, req(u))
        assertFalse(go("$base/goods/1"))
        assertTrue(go("$base/a.mp4"))
        assertEquals("$base/a.mp4 video/*", next().run { "$dataString $type" })
        for (u in listOf("https://m.ahnlab.com/kr/site/download/v3", "ispmobile://pay?x=1")) {
            assertTrue(go(u))
            assertEquals(u, next().dataString)
        }
        val pay = "intent://pay#Intent;scheme=isp;package=kvp.jjy.Misp;"
        assertTrue(go(pay + "S.browser_fallback_url=https%3A%2F%2Fx.test%2Ffb;end"))
        assertEquals("https://x.test/fb", loaded())
        assertTrue(go(pay + "end"))
        assertEquals("market://details?id=kvp.jjy.Misp", next().dataString)
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent.parseUri(pay + "end", 1), ResolveInfo())
        assertTrue(go(pay + "end"))
        assertEquals("isp://pay kvp.jjy.Misp {android.intent.category.BROWSABLE}", next().run { "$dataString ${`package`} $categories" })
        assertTrue(go("$base/app.apk"))
        Harness.runUntil("the installer") { shadowOf(main).peekNextStartedActivity() != null }
        val install = next()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(File(install.data!!.path!!).readText().contains("/app.apk"))
    }

    @Test
    fun pageEvents() {
        launch()
        val c = web.wWebClient!!
        val bar = main.findViewById<ProgressBar>(R.id.wisa_webview_progress)
        AppPreferences(main).saveUserInfo(JSONObject().put("userId", "tester"))
        c.onPageStarted(web, "$base/main/exec.php?exec_file=member/logout.exe.php", null)
        Harness.runUntil("the logout") { shop.loginStats["tester"] == "N" }
        assertNull(AppPreferences(main).getUserInfo())
        web.webChromeClient!!.onProgressChanged(web, 60)
        idle(1000)
        assertEquals("1.0 60", "${bar.alpha} ${bar.progress}")
        prefs.edit().putFloat("kSafeAreaTop", 24f).putFloat("kSafeAreaBottom", 16f).commit()
        c.onPageCommitVisible(web, base)
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js.contains("'--safe-magicapp-top','24.0px'") && js.contains("'--safe-magicapp-bottom','16.0px'"))
        idle(2000)
        assertEquals("0.0 100", "${bar.alpha} ${bar.progress}")
        c.cssOverrides["shop.css"] = "b{}"
        val css = c.shouldInterceptRequest(web, req("$base/css/shop.css"))!!.data.readBytes().toString(Charsets.UTF_8)
        assertTrue(css, css.startsWith("<!DOCTYPE html>") && css.contains("/css/shop.css") && css.endsWith("</html>b{}"))
        assertNull(c.shouldInterceptRequest(web, req("$base/css/other.css")))
    }

    @Test
    fun downloads() {
        launch()
        val dl = shadowOf(web).downloadListener
        dl.onDownloadStart("data:image/png;base64,iVBORw0KGgo=", "UA", null, "image/png", 8)
        val saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single()
        assertEquals("png", saved.extension)
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), saved.readBytes())
        val n = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(saved.name, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("image/*", shadowOf(n.contentIntent).savedIntent.type)
        dl.onDownloadStart("blob:$base/f1", "UA", null, "text/csv", 8)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("xhr.open('GET', 'blob:$base/f1', true)"))
        dl.onDownloadStart("$base/files/a.pdf", "UA/1", "attachment; filename=\"a.pdf\"", "application/pdf", 8)
        val r = shadowOf(shadowOf(main.getSystemService(DownloadManager::class.java)).getRequest(0))
        val headers = r.requestHeaders.associate { it.first to it.second }
        assertTrue(headers["cookie"]!!.contains("wisamall_access_device=APP"))
        assertEquals("a.pdf UA/1", "${r.title} ${headers["User-Agent"]}")
    }

    @Test
    fun jsDialogs() {
        launch()
        val cc = web.webChromeClient!!
        val confirmed = ArrayList<JsResult>()
        val results = List(3) { JsResult { confirmed.add(it) } }
        fun click(button: Int) {
            getLatestAlertDialog().getButton(button).performClick()
            idle()
        }
        cc.onJsAlert(web, base, "hello", results[0])
        assertEquals("hello", shadowOf(getLatestAlertDialog()).message)
        click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(getLatestAlertDialog().isShowing)
        cc.onJsConfirm(web, base, "sure?", results[1])
        click(AlertDialog.BUTTON_POSITIVE)
        cc.onJsConfirm(web, base, "sure?", results[2])
        click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(results.take(2), confirmed)
        assertTrue(shadowOf(results[2]).wasCancelled())
    }

    /** The system's permission dialog, answered: returns the permissions asked. */
    private fun answer(allow: Boolean): List<String> {
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (allow) shadowOf(main.application).grantPermissions(*names)
        shadowOf(main).receiveResult(ask, RESULT_OK, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (allow) 0 else -1 }))
        return names.toList()
    }

    @Test
    fun fileChooser() {
        launch()
        val sh = shadowOf(main)
        var got: Array<Uri>? = null
        fun choose(type: String) = web.webChromeClient!!.onShowFileChooser(web, { got = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = 0
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
        })
        choose("image/*")
        assertEquals(listOf(CAMERA), answer(false))
        val pick = sh.nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        got = arrayOf()
        sh.receiveResult(pick, RESULT_CANCELED, null)
        assertNull(got)
        choose("image/*")
        answer(true)
        val camera = sh.nextStartedActivityForResult.intent
        val out = (camera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("kr.co.fenlera.base.provider", out.authority)
        sh.receiveResult(camera, RESULT_OK, null)
        assertEquals(listOf(out), got!!.toList())
        choose("application/pdf")
        val doc = Uri.parse("content://docs/1")
        sh.receiveResult(sh.nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(doc), got!!.toList())
    }

    @Test
    fun permissions() {
        launch()
        val cc = web.webChromeClient!!
        val got = ArrayList<String>()
        val request = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(base)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(r: Array<String>) { got.add(r.size.toString()) }
            override fun deny() {}
        }
        cc.onGeolocationPermissionsShowPrompt(base) { o, allow, keep -> got.add("$o $allow $keep") }
        answer(false)
        cc.onPermissionRequest(request)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answer(true))
        cc.onPermissionRequest(request)
        shadowOf(main.application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        cc.onGeolocationPermissionsShowPrompt(base) { o, allow, keep -> got.add("$o $allow $keep") }
        assertEquals(listOf("$base false true", "2", "2", "$base true false"), got)
    }

    @Test
    fun windows() {
        launch()
        AppSingleton.instance.listeners.add(object : AppSingleton.Module {
            override fun applySettings(s: WebSettings) { s.minimumFontSize = 20 }
            override fun getAgent(a: String) = "$a EXT/1"
            override fun addJavascriptInterfaces(w: WebView) = w.addJavascriptInterface(this, "ext")
            override fun onIntent(a: Activity, i: Intent) {}
        })
        fun open(): SubNaviWebFragment? {
            val transport = web.WebViewTransport()
            if (!web.webChromeClient!!.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))) return null
            idle()
            val sub = main.supportFragmentManager.findFragmentByTag("SubNaviWebFragment") as SubNaviWebFragment
            assertSame(transport.webView, sub.webView)
            return sub
        }
        val sub = open()!!
        val sw = sub.webView!!
        assertTrue(sw.settings.userAgentString.endsWith("/wmgkcore_v3.1.7/Android EXT/1") && sw.settings.minimumFontSize == 20)
        assertNotNull(shadowOf(sw).getJavascriptInterface("ext"))
        assertNull(open())
        sw.loadUrl("$base/event/1.php")
        sw.webViewClient.onPageFinished(sw, "$base/event/1.php")
        assertEquals("127.0.0.1", sub.requireView().findViewById<TextView>(R.id.wisa_subnavi_title).text)
        sub.requireView().findViewById<View>(R.id.wisa_subnavi_finish).performClick()
        idle()
        assertFalse(sub.isAdded)
        val sub2 = open()!!
        sub2.webView!!.webChromeClient!!.onCloseWindow(sub2.webView!!)
        idle()
        assertFalse(sub2.isAdded || main.findWebRootFragment()!!.isOpenNewWindow)
    }

    private fun bridge() = shadowOf(web).getJavascriptInterface("wisa") as BridgeEvent

    @Test
    fun bridgeScreens() {
        launch()
        val b = bridge()
        val calls = listOf<Pair<() -> Unit, String>>(
            { b.browserUrl("https://x.test/") } to "https://x.test/",
            { BridgeEventRunnable("https://y.test/", b).run() } to "https://y.test/",
            { b.goGPSConfig() } to "action=android.settings.LOCATION_SOURCE_SETTINGS;",
            { b.goNotice() } to ".WNofiActivity;",
            { BridgeEventTask(b, 0).run() } to ".WNofiActivity;",
            { b.goSetting() } to ".WSettingActivity;",
            { BridgeEventTask(b, 1).run() } to ".WSettingActivity;",
            { BridgeEventRunnable(b, "goods/3", 1).run() } to "S.page=goods%2F3;",
            { b.movePage("goods/2") } to ".WMainActivity;S.page=goods%2F2;S.type=load_page;")
        var started = Intent()
        for ((call, uri) in calls) {
            call()
            started = next()
            assertTrue(started.toUri(0), started.toUri(0).contains(uri))
        }
        ctl.newIntent(started)
        assertEquals("$base/goods/2", loaded())
        b.shareUrl("""{"url":"$base/goods/1"}""")
        assertEquals("$base/goods/1", next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun bridgeScannerAnswersTheDecodedCode() {
        launch()
        shadowOf(main.application).grantPermissions(CAMERA)
        /** The page asks for a scan; the scanner screen opens and the camera app answers with the picture. */
        fun scan(picture: Bitmap) {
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
        scan(Bitmap.createBitmap(IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        val callback = """javascript:onScan({"text":"FENLERA-GOODS-7","format":"QR_CODE"})"""
        assertEquals(callback, loaded())
        web.loadUrl("$base/goods/7")
        scan(Bitmap.createBitmap(IntArray(200 * 200) { Color.WHITE }, 200, 200, Bitmap.Config.ARGB_8888))
        assertEquals("$base/goods/7", loaded())
    }

    @Test
    fun bridgeData() {
        launch()
        val b = bridge()
        assertEquals(shop.apiRequests[0]["device_id"], b.deviceId())
        assertEquals("${Build.VERSION.RELEASE} 1.0", "${b.osVersion()} ${b.version()}")
        val lm = shadowOf(main.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        assertEquals("N", b.isGpsEnabled())
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        assertEquals("Y", b.isGpsEnabled())
        ShadowContentResolver.registerProviderInternal("com.android.contacts", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(p).apply { if (u.lastPathSegment == "7") addRow(arrayOf("Kim", "010-1234-5678")) }
            override fun getType(u: Uri) = null
            override fun insert(u: Uri, v: ContentValues?) = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        b.contact("onContact")
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.data)
        val picked = Intent().setData(Uri.parse("content://com.android.contacts/data/7"))
        shadowOf(main).receiveResult(pick, RESULT_OK, picked)
        assertEquals("""javascript:onContact({"name":"Kim","number":"010-1234-5678"})""", loaded())
        BridgeEventResultCallback(b, "f", 1).onActivityResult(ActivityResult(RESULT_OK, picked))
        assertTrue(loaded().startsWith("javascript:f({\"name\":\"Kim\""))
        BridgeEventResultCallback(b, "onScan", 0).onActivityResult(ActivityResult(RESULT_OK, Intent().putExtra("text", "880").putExtra("format", "EAN_13")))
        assertEquals("""javascript:onScan({"text":"880","format":"EAN_13"})""", loaded())
        prefs.edit().putString("kGCM_KEY", "token-1").commit()
        b.saveMinfo("tester", "test1234")
        Harness.runUntil("login and matching") { shop.loginStats["tester"] == "Y" && shop.matches["token-1"] == "tester" }
        assertEquals("test1234", AppPreferences(main).getUserInfo()!!.getString("password"))
        assertFalse(prefs.all.toString().contains("test1234"))
    }

    @Test
    fun bridgeMarketing() {
        launch()
        val b = bridge()
        val device = shop.apiRequests[0]["device_id"]
        fun agreed(agree: String) = Harness.runUntil("consent $agree") { shop.pushAgrees[device] == agree }
        b.marketingAgree("onAgree")
        Harness.runUntil("the consent popup") { getLatestAlertDialog() != null }
        getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        agreed("Y")
        Harness.runUntil("the page's callback") { loaded() == """javascript:onAgree({"agree":"Y"})""" }
        b.marketingPopup("""{"title":"혜택 알림","content":"받으시겠습니까?"}""")
        val popup = getLatestAlertDialog()
        assertEquals("혜택 알림", shadowOf(popup).title)
        popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        agreed("N")
        BridgeEventClickListener(main, 0).onClick(popup, AlertDialog.BUTTON_POSITIVE)
        agreed("Y")
        BridgeEventClickListener(main, 1).onClick(popup, AlertDialog.BUTTON_NEGATIVE)
        agreed("N")
    }
}

/** The media scanner's part: reports the scanned file. */
@Implements(MediaScannerConnection::class)
class Scanner {
    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(c: Context, paths: Array<String>, types: Array<String>?, done: MediaScannerConnection.OnScanCompletedListener) =
            done.onScanCompleted(paths[0], Uri.fromFile(File(paths[0])))
    }
}

/** The web view provider's part, which Robolectric lacks: the picked file of a chooser's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(code: Int, data: Intent?) = data?.data?.takeIf { code == RESULT_OK }?.let { arrayOf(it) }
    }
}

/** The system's part of startActivityIfNeeded, which Robolectric hands to a service that records nothing. */
@Implements(Activity::class)
class IfNeeded : ShadowActivity() {
    @Implementation
    fun startActivityIfNeeded(i: Intent, code: Int, o: Bundle?) = true.also { realActivity.startActivity(i) }
}
