package kr.co.fenlera.base

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import config.AppConfig
import kr.co.fenlera.base.core.WMainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowProcess
import stubs.ShopServer

/** Test helpers: the stand-in on a free local port with the app pointed at it, and running the main looper. */
object Harness {
    const val APP_KEY = "test-app-key"

    /** The device's part (its ANDROID_ID, this process's id) and the stand-in. */
    fun startShop(): ShopServer {
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val shop = ShopServer(0, APP_KEY)
        System.setProperty("api.url", shop.baseUrl() + "/api")
        System.setProperty("api.key", APP_KEY)
        AppConfig.instance = null
        return shop
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    fun runUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** WMainActivity as a later launch starts it: a previous launch confirmed the notice and ran the first-launch steps. */
    fun laterLaunch(intent: Intent? = null): ActivityController<WMainActivity> {
        RuntimeEnvironment.getApplication().getSharedPreferences("_pref_app", 0).edit()
            .putBoolean("kConfirmPermission", true).putBoolean("kFirstProcessV2", false).commit()
        return Robolectric.buildActivity(WMainActivity::class.java, intent).setup()
    }

    /** The first URL the activity's web view loads. */
    fun loadedUrl(main: WMainActivity): String {
        val webView = main.findWebRootFragment()!!.webView!!
        runUntil("the page") { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    /** The request a page makes for the URL, as the web view hands it to its client. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
