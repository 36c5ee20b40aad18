package kr.co.fenlera.base

import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import config.AppConfig
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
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
}
