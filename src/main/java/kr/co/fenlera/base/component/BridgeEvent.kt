/*
 * Exposes methods to JavaScript in a WWebView, so the web page can open native screens, pick a
 * contact, scan a code, show the marketing consent popup, store login info and query device
 * details. Bridge methods are called off the main thread, so those that start activities hand off
 * through runOnUiThread to companion functions whose names end in OnUi. Results that arrive later,
 * from the contact picker or the scanner, go back to the page by loading a JavaScript call that
 * JsCallFormatter builds from the callback name the page passed in. Simple queries return a String
 * directly, and the marketing and login flows launch coroutines in the activity's lifecycleScope.
 */
package kr.co.fenlera.base.component

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.result.ActivityResult
import androidx.lifecycle.lifecycleScope
import bridge.runMarketingAgree
import bridge.runMarketingAgreeAction
import bridge.runMarketingRefuseAction
import bridge.runSaveMinfo
import app.intro.BaseActivityFragment
import js.JsCallFormatter
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.WNofiActivity
import kr.co.fenlera.base.core.WSettingActivity
import kr.co.fenlera.base.core.WWebView
import kr.co.fenlera.common.http.ApiFormApp
import org.json.JSONException
import org.json.JSONObject
import app.popup.MarketingPopup
import app.storage.prefs.AppPreferences
import app.ui.BaseActivity

class BridgeEvent(private val fragment: BaseActivityFragment, val webView: WWebView) {
    companion object {
        const val TAG = "BridgeEvent"

        /**
         * Only a RESULT_OK pick with a data Uri is handled; a cancel or a missing Uri sends
         * nothing to the page.
         */
        @JvmStatic fun contactResult(event: BridgeEvent, callbackName: String, result: ActivityResult) {
            if(result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data ?: return

                val cursor = event.fragment.requireContext().contentResolver.query(uri, arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ), null, null, null)
                cursor?.use {
                    if(it.moveToFirst()) { //cursor 가 이동했는지 판별
                        // Column indexes follow the projection order above, and only the first row
                        // is used.
                        val name = it.getString(0)  // name
                        val no = it.getString(1)  // number
                        val obj = JSONObject()
                        obj.put("name", name)
                        obj.put("number", no)
                        // The page receives a JSON string with name and number keys as the
                        // callback argument.
                        event.webView.loadUrl(JsCallFormatter.format(callbackName, obj.toString()))
                    }

                }
            }
        }

        @JvmStatic fun scanResult(event: BridgeEvent, callbackName: String, result: ActivityResult) {
            // The result code is not checked, so any returned Intent is forwarded; a missing text
            // or format extra leaves that key out of the JSON.
            result.data?.run {
                val obj = JSONObject()
                obj.put("text", this.getStringExtra("text"))
                obj.put("format", this.getStringExtra("format"))
                event.webView.loadUrl(JsCallFormatter.format(callbackName, obj.toString()))
            }
        }

        @JvmStatic fun browserUrlOnUi(url: String, event: BridgeEvent) {
            try {
                // Opens the url in whatever app handles ACTION_VIEW; failures such as having no
                // matching app are logged instead of thrown.
                event.fragment.requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch(e: Exception) {
                Log.e(TAG, "browserUrl: ", e)
            }
        }

        @JvmStatic fun goNoticeOnUi(event: BridgeEvent) {
            event.fragment.startActivity(Intent(event.fragment.context, WNofiActivity::class.java))
        }

        @JvmStatic fun goSettingOnUi(event: BridgeEvent) {
            event.fragment.startActivity(Intent(event.fragment.context, WSettingActivity::class.java))
        }

        @JvmStatic fun marketingAgreeClick(activity: BaseActivity, dialog: DialogInterface, index: Int) {
            // The coroutine belongs to the activity's lifecycleScope, so it is cancelled if the
            // activity is destroyed.
            activity.lifecycleScope.launch { runMarketingAgreeAction(activity) }
        }

        @JvmStatic fun marketingRefuseClick(activity: BaseActivity, dialog: DialogInterface, index: Int) {
            activity.lifecycleScope.launch { runMarketingRefuseAction(activity) }
        }

        @JvmStatic fun movePageOnUi(event: BridgeEvent, url: String) {
            val intent = Intent(event.fragment.context, WMainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing WMainActivity in the task, finishing
            // activities above it and handing this Intent to it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra("type", "load_page")
            intent.putExtra("page", url)
            event.fragment.requireActivity().startActivity(intent)
        }

        @JvmStatic fun scannerOnUi(event: BridgeEvent, callbackName: String) {
            try {
                // The scanner activity is looked up by class name at run time, so if it is absent
                // the ClassNotFoundException is logged and nothing opens.
                val intent = Intent(event.fragment.context, Class.forName("com.google.zxing.client.android.CaptureActivity"))
                event.fragment.launchActivityResult(intent) { result -> scanResult(event, callbackName, result) }
            } catch (e: ClassNotFoundException) {
                Log.e(TAG, "scanner: ", e)
            }
        }
    }

    @JavascriptInterface
    fun browserUrl(url: String) {
        this.fragment.requireActivity().runOnUiThread { browserUrlOnUi(url, this) }
    }

    @JavascriptInterface
    fun contact(resp: String) {
        // The picker is limited to phone entries so the returned Uri can be queried for a name and
        // a number; resp is the JavaScript callback name used when the result arrives.
        val intent = Intent(Intent.ACTION_PICK).also { it.data = ContactsContract.CommonDataKinds.Phone.CONTENT_URI }
        this.fragment.launchActivityResult(intent) { result -> contactResult(this, resp, result) }
    }

    @JavascriptInterface
    fun deviceId(): String {
        // Returns the cached device UUID, generating and storing it on the first call.
        return AppPreferences(this.fragment.requireActivity()).getDeviceUuid()
    }

    @JavascriptInterface
    fun goGPSConfig() {
        // Starts the system location settings screen directly, without switching to the main
        // thread.
        this.fragment.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    @JavascriptInterface
    fun goNotice() {
        this.fragment.requireActivity().runOnUiThread { goNoticeOnUi(this) }
    }

    @JavascriptInterface
    fun goSetting() {
        this.fragment.requireActivity().runOnUiThread { goSettingOnUi(this) }
    }

    @JavascriptInterface
    fun isGpsEnabled(): String {
        val manager = this.fragment.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Answers "Y" or "N" instead of a boolean.
        return if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            "Y"
        } else {
            "N"
        }
    }

    @JavascriptInterface
    fun marketingAgree(resp: String) {
        // Returns without effect if the fragment has no activity; otherwise the agree logic runs
        // in a coroutine that receives this bridge and the callback name.
        val baseActivity = this.fragment.activity as BaseActivity? ?: return
        baseActivity.lifecycleScope.launch { runMarketingAgree(baseActivity, this@BridgeEvent, resp) }
    }

    @JavascriptInterface
    fun marketingPopup(params: String) {
        val baseActivity = this.fragment.activity as BaseActivity?
        if (baseActivity != null) {
            this.fragment.activity?.let {
                val dialog = MarketingPopup(it)
                try {
                    // params must contain "title" and "content" strings; if either is missing, the
                    // JSONException is logged and no dialog is shown.
                    JSONObject(params).let {
                        dialog.title = it.getString("title")
                        dialog.message = it.getString("content")
                        dialog.agreeLabel = "동의"
                        dialog.refuseLabel = "미동의"
                        // Agreeing runs the positive-button path and refusing runs the negative
                        // path, each launching its own coroutine.
                        dialog.listener = MarketingPopup.MarketingAgreeListener { agreed ->
                            if (agreed) marketingAgreeClick(baseActivity, dialog, DialogInterface.BUTTON_POSITIVE) else marketingRefuseClick(baseActivity, dialog, DialogInterface.BUTTON_NEGATIVE) }
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "marketingPopup: ", e)
                }
            }
        }
    }

    @JavascriptInterface
    fun movePage(page: String) {
        this.fragment.requireActivity().runOnUiThread { movePageOnUi(this, page) }
    }

    @JavascriptInterface
    fun osVersion(): String = Build.VERSION.RELEASE

    @JavascriptInterface
    @Throws(JSONException::class)
    fun saveMinfo(id: String, password: String) {
        val activity = this.fragment.activity
        // Continues when there is no activity or the activity is still alive; the as? cast below
        // then returns early unless the activity is a BaseActivity.
        if (activity == null || !(activity.isFinishing || activity.isDestroyed)) {
            val baseActivity: BaseActivity = this.fragment.activity as? BaseActivity ?: return
            JSONObject().let {
                it.put("userId", id)
                it.put("password", password)

                // The id and password are stored encrypted before the read-back below, which
                // depends on this order.
                AppPreferences(baseActivity).saveUserInfo(it)
            }

            // minfo is the userId read back after decryption; if decryption or parsing fails it is
            // null and is sent as a null member_id.
            val minfo = AppPreferences(baseActivity).getUserInfo()?.let {
                it.optString("userId")
            }

            // Builds two requests: one with mode set_login_stat and login_stat Y, and one with
            // mode matching that carries the kGCM_KEY token from the same _pref_app file.
            // runSaveMinfo receives them in this order.
            val apis = listOf(
                ApiFormApp(this.fragment.requireActivity()).params(mapOf(
                    "mode" to "set_login_stat",
                    "login_stat" to "Y",
                    "member_id" to minfo
                )),
                ApiFormApp(this.fragment.requireActivity()).params(mapOf(
                    "mode" to "matching",
                    "token" to baseActivity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kGCM_KEY", "")!!,
                    "member_id" to minfo
                ))
            )

            baseActivity.lifecycleScope.launch { runSaveMinfo(baseActivity, apis) }
        }
    }

    @JavascriptInterface
    fun scanner(resp: String) {
        this.fragment.requireActivity().runOnUiThread { scannerOnUi(this, resp) }
    }

    @JavascriptInterface
    fun shareUrl(params: String) {

        try {
            val obj = JSONObject(params)

            Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // A missing url key gives an empty string rather than an exception; only malformed
                // JSON reaches the catch.
                putExtra(Intent.EXTRA_TEXT, obj.optString("url"))
            }.also {
                // Wrapped in a chooser so the user picks the sharing app each time.
                this.fragment.startActivity(Intent.createChooser(it, "공유하기"))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "shareUrl: ", e)
        }
    }

    @JavascriptInterface
    fun version(): String {
        val appVersion = "Uknown"
        // Returns this package's versionName, falling back to appVersion when the lookup throws
        // NameNotFoundException or versionName is null.
        return this.fragment.requireActivity()
            .let {
                try {
                    return@let it.packageManager.getPackageInfo(it.packageName, 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                }

                // Reached only after the catch, so the let block yields null.
                null
            }?.versionName ?: appVersion
    }
}
