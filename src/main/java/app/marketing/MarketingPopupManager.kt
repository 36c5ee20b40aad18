/*
 * Runs the marketing-consent flow. fetchMarketingPopup asks the server for a marketing message,
 * then shows either the built-in MarketingPopup or an AgreeDialog for a stored URL, and
 * setPushAgree sends the Y or N choice back to the server. Both dialogs and the no-message case
 * report the outcome through a Boolean callback, which is true for agree. Consent requests run in
 * coroutines on the activity's lifecycleScope, so the callback from a click can fire before the
 * server has replied. The object also holds two standalone helpers: a check for a file name in a
 * fixed list of system directories, and a tint filter that depends on the API level.
 */
package app.marketing

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.view.View
import android.widget.Toast

import androidx.core.net.toUri

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import app.api.ApiRequest
import app.exception.SuspendFailure
import app.network.HttpRequester
import app.popup.MarketingPopup
import app.ui.BaseActivity
import app.ui.agreement.AgreeDialog

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import kr.co.fenlera.common.http.ApiFormApp

import org.json.JSONObject

object MarketingPopupManager {
    private val rootPaths = arrayOf(
        "/data/local/", "/data/local/bin/", "/data/local/xbin/",
        "/sbin/", "/su/bin/", "/system/bin/",
        "/system/bin/.ext/", "/system/bin/failsafe/",
        "/system/sd/xbin/", "/system/usr/we-need-root/",
        "/system/xbin/", "/system/app/Superuser.apk",
        "/cache", "/data", "/dev"
    )

    /**
     * Checks for binary in each rootPaths entry in turn and returns true at the first directory
     * that contains it; for example, a file at /system/xbin/su makes existsInRootPaths("su") true.
     * The bound 0..14 covers exactly the 15 entries, so adding an entry also needs the bound
     * raised.
     */
    fun existsInRootPaths(binary: String): Boolean {
        for (i in 0..14) {
            val s = rootPaths[i]
            if (File(s, binary).exists()) {
                return true
            }
        }
        return false
    }

    fun createTintFilter(tintColor: Int): ColorFilter {
        // API 29 and up use BlendModeColorFilter with SRC_ATOP; older versions use
        // PorterDuffColorFilter with SRC_IN.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BlendModeColorFilter(tintColor, BlendMode.SRC_ATOP)
        } else {
            PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Index 0 builds the agree action and any other index builds the refuse action. Only agree
     * sends a request, in a coroutine that shows a toast on SuspendFailure. In both cases
     * callback(i == 0) runs at once on the click, without waiting for that request.
     */
    private fun ActionButton(
        activity: BaseActivity,
        callback: (Boolean) -> Unit,
        i: Int
    ): android.view.View.OnClickListener {
        return View.OnClickListener {
            if (i == 0) {
                activity.lifecycleScope.launch {
                    try {
                        setPushAgree(activity, "Y")
                    } catch (e: SuspendFailure) {
                        Toast.makeText(
                            activity,
                            "마케팅 수신동의 처리에 실패 하였습니다.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            callback(i == 0)
        }
    }

    suspend fun fetchMarketingPopup(
        activity: BaseActivity,
        isPopupIntent: Boolean,
        callback: (Boolean) -> Unit
    ) {
        val httpRequest = HttpRequester(activity)
        httpRequest.isAutoCookieManager = true

        val apiRequest: ApiRequest =
            ApiFormApp(activity)
        apiRequest.setParams(mapOf(Pair("mode", "get_marketing_msg")))

        // The response is cast directly to JSONObject, so any other result type throws
        // ClassCastException here.
        val response = httpRequest.request(apiRequest) as JSONObject
        // With no marketing object there is nothing to ask, so consent is recorded as N and the
        // callback gets false without any dialog being shown.
        val marketing = response.optJSONObject("marketing") ?: run {
            setPushAgree(activity, "N")
            callback(false)
            return
        }

        // Both listeners are built up front: agree is handed to whichever dialog is shown, and
        // refuse is also reused by the popup listener below.
        val agreeButton = ActionButton(activity, callback, 0)
        val refuseButton = ActionButton(activity, callback, 1)

        val preferences = activity.getSharedPreferences("_pref_app", Context.MODE_PRIVATE)
        // An absent key yields an empty string, which selects the built-in popup.
        val url = preferences.getString("kMarketingPopupUrl", "")!!
        // Without a stored popup URL the built-in consent popup is shown
        val dialog: Dialog = when {
            url.isEmpty() -> {
                MarketingPopup(activity).apply {
                    title = marketing.optString("marketing_title")
                    message = marketing.optString("marketing_msg")
                    agreeLabel = "동의"
                    refuseLabel = "미동의"
                    this.agreeButton = agreeButton
                    // The listener receives true for agree. It sends Y or N itself and then
                    // reports the result through callback.
                    listener = MarketingPopup.MarketingAgreeListener {
                        activity.lifecycleScope.launch {
                            try {
                                setPushAgree(activity, if (it) "Y" else "N")
                            } catch (e: SuspendFailure) {
                                Toast.makeText(
                                    activity,
                                    "마케팅 수신동의 처리에 실패 하였습니다.",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                            if (it) {
                                // On agree, a non-empty click_url is opened with an ACTION_DEFAULT
                                // intent, which is the same action as ACTION_VIEW.
                                marketing.optString("click_url", "").takeIf {v -> v.isNotEmpty() }?.let {cu ->
                                    activity.startActivity(Intent(Intent.ACTION_DEFAULT, cu.toUri()))
                                }
                            }

                            if (it && isPopupIntent) {
                                callback(true)
                            } else if (it) {
                                callback(true)
                            } else {
                                // Refusal reuses the refuse listener, which only calls
                                // callback(false) because index 1 sends no request; the N was
                                // already sent above.
                                refuseButton.onClick(null)
                            }
                        }
                    }
                    setCancelable(false)
                }
            }
            else -> {
                // With a stored URL, AgreeDialog receives both listeners, so its agree and refuse
                // clicks behave as ActionButton builds them.
                val agreeDialog = AgreeDialog(activity, url)
                agreeDialog.agreeButton = agreeButton
                agreeDialog.refuseButton = refuseButton
                agreeDialog
            }
        }

        // The method returns right after the dialog is shown; except in the no-message case, the
        // callback is called later from a dialog click.
        dialog.show()

        return
    }

    /**
     * Sends acc as marketing_agree with mode set_push_agree_tot. A SuspendFailure from this
     * request is swallowed and ends the method before any snackbar is shown.
     */
    suspend fun setPushAgree(activity: Activity, acc: String) {
        try {
            val httpRequest = HttpRequester(activity)
            val apiRequest: ApiRequest =
                ApiFormApp(activity)
            apiRequest.setParams(
                mapOf(
                    Pair("mode", "set_push_agree_tot"),
                    Pair("marketing_agree", acc)
                )
            )

            httpRequest.request(apiRequest)
        } catch (e: SuspendFailure) {
            return
        }

        try {
            val now = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date())

            // Only a successful Y shows a confirmation snackbar. Its text uses the app_name
            // string, looked up by name, and today's date as year.month.day in the default locale.
            // N shows nothing.
            if (acc == "Y") {
                Snackbar.make(
                    activity.window.decorView,
                    "마케팅 푸시알림이 허용 처리되었습니다. " +
                            activity.resources.getString(
                                activity.resources.getIdentifier(
                                    "app_name",
                                    "string",
                                    activity.packageName
                                )
                            ) +
                            " (" + now + ")",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        } catch (e: SuspendFailure) {
        }
    }
}
