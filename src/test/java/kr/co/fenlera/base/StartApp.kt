/*
 * Runs one whole first launch of WMainActivity under Robolectric against the local shop server
 * that Harness starts, taking the user's and the system's turns in a fixed order. The permission
 * notice is built from the intent that main started for a result and is confirmed, and its result
 * is passed back to main. The runtime permissions are granted, the consent dialog is accepted, and
 * then the page callbacks are called by hand. Each step depends on the one before it, because main
 * only makes its next request after the previous answer arrives.
 */
package kr.co.fenlera.base

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import kr.co.fenlera.base.core.PermissionActivity
import kr.co.fenlera.base.core.WMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * The README's start: the host's part, and no more. Starts the stand-in, launches WMainActivity as the
 * launcher does, answers what the app asks the way a user would (confirm, allow, agree), plays the page's
 * part once the web view loads, and prints what the app shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val shop = Harness.startShop()
        println("[stand-in] ${shop.baseUrl()}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(WMainActivity::class.java, launch).setup().get()
        println("[screen] WMainActivity: intro ${main.findIntroFragment()?.let { "shown" }}")

        // Building PermissionActivity from the intent that main started for a result, and then
        // passing its result code back with receiveResult, plays the system's round trip between
        // the two screens.
        val request = shadowOf(main).nextStartedActivityForResult
        val notice = Robolectric.buildActivity(PermissionActivity::class.java, request.intent).setup().get()
        println("[screen] PermissionActivity: " + texts(notice))
        notice.findViewById<TextView>(R.id.permission_confirm).performClick()
        println("[user] ${notice.findViewById<TextView>(R.id.permission_confirm).text}")
        shadowOf(main).receiveResult(request.intent, shadowOf(notice).resultCode, null)

        val asked = shadowOf(main).lastRequestedPermission
        println("[system] permission asked: ${asked.requestedPermissions.joinToString()} -> allowed")
        // The permissions are granted on the application before the callback runs, so that
        // permission checks made inside it find them granted; an array of zeros means
        // PERMISSION_GRANTED for every name.
        shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        Harness.runUntil("the consent popup") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val popup = ShadowAlertDialog.getLatestAlertDialog()
        println("[dialog] ${shadowOf(popup).title}: ${shadowOf(popup).message}")
        println("[user] ${popup.getButton(AlertDialog.BUTTON_POSITIVE).text}")
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val webView = main.findWebRootFragment()!!.webView!!
        Harness.runUntil("the shop page") { shadowOf(webView).lastLoadedUrl != null }
        val url = shadowOf(webView).lastLoadedUrl
        // The shadow web view only records the URL, so the test fetches the page itself over HTTP
        // to print what the page would show.
        val page = (URL(url).openConnection() as HttpURLConnection).inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        println("[web view] $url\n$page")
        webView.webViewClient.onPageCommitVisible(webView, url)
        webView.webViewClient.onPageFinished(webView, url)
        // Each round moves the main looper's clock on by 200 ms, which lets the intro's delayed
        // fade-out run; the wait ends once the intro fragment is gone.
        Harness.runUntil("the intro to fade out") { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); main.findIntroFragment() == null }
        println("[screen] WMainActivity: intro removed, shop page shown; push service saw ${shop.apiRequests.map { it["mode"] }}")
        shop.stop()
    }

    /**
     * Walks the view tree depth first from the decor view and collects the text of every TextView,
     * with newlines turned into spaces; for example, a title "A" and a button "OK" give "A | OK".
     */
    private fun texts(activity: Activity): String {
        val out = ArrayList<String>()
        fun walk(view: android.view.View) {
            if (view is TextView) out.add(view.text.toString().replace("\n", " "))
            if (view is android.view.ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(activity.window.decorView)
        return out.joinToString(" | ")
    }
}
