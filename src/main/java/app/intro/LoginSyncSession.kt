/*
 * Runs as a suspend block on a coroutine scope: it logs in again with saved credentials, then
 * reports the login status to the server. The login result decides whether stored user info is
 * cleared or session cookies are removed. That stored user info then decides whether login_stat is
 * Y or N and whether a matching request with the push token is sent. The status request is sent
 * only for a non-empty memberId, and fragment.completeInit() runs at the end of the normal path
 * and after a SuspendFailure.
 */
package app.intro

import android.content.Context
import android.webkit.CookieManager
import app.api.ApiRequest
import app.exception.SuspendFailure
import kotlinx.coroutines.CoroutineScope
import kr.co.fenlera.base.core.fragments.WebRootFragment
import kr.co.fenlera.common.http.ApiFormApp
import kr.co.fenlera.common.http.ResourceWingLogin
import app.network.HttpRequester
import org.json.JSONObject
import app.storage.prefs.AppPreferences
import app.storage.prefs.SessionCookieFilter
import app.ui.BaseActivity

class LoginSyncSession(
    val context: BaseActivity,
    val memberId: String?,
    val fragment: WebRootFragment,
    val credentials: JSONObject
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Falls back to kApiUrl when kCookieUrl is missing or empty; the chosen value is sent
            // as rURL.
            var cookieUrl = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kCookieUrl", "")!!
            if (cookieUrl.length == 0) {
                cookieUrl = context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kApiUrl", "")!!
            }
            val loginRequester = HttpRequester(context)
            // Progress is hidden for the login and status requests, while the matching request
            // keeps the requester's default.
            loginRequester.showProgress = false
            val loginRequest: ApiRequest = ResourceWingLogin(
                context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kApiUrl", "")!!
            )
            loginRequest.setParams(
                mapOf(
                    "member_id" to credentials.optString("userId"),
                    "pwd" to credentials.optString("password"),
                    "rURL" to cookieUrl,
                    "exec_file" to "member/login.exe.php"
                )
            )
            val loginResult = loginRequester.request(loginRequest) as JSONObject
            if (!loginResult.optBoolean("success", false)) {
                // A failed login, or a response without a success flag, clears stored user info,
                // which makes login_stat N below and skips matching.
                AppPreferences(context).saveUserInfo(null)
            } else {
                val cookies = loginResult.optJSONArray("cookie")!!
                val preferences = AppPreferences(context)
                // removeSessionCookies runs asynchronously; SessionCookieFilter receives its
                // Boolean result as a ValueCallback, together with the preferences and the
                // returned cookie array.
                CookieManager.getInstance().removeSessionCookies(SessionCookieFilter(preferences, cookies))
            }
            val params = mutableMapOf("mode" to "set_login_stat", "member_id" to memberId)
            // The status comes from stored user info, read again here, not directly from
            // loginResult.
            if (AppPreferences(context).getUserInfo() == null) {
                params["login_stat"] = "N"
            } else {
                params["login_stat"] = "Y"
                val matchRequester = HttpRequester(context)
                val matchRequest: ApiRequest = ApiFormApp(context)
                val mode = "mode" to "matching"
                // The push token comes from kGCM_KEY and is an empty string when that key is
                // unset.
                val token = "token" to context.getSharedPreferences("_pref_app", Context.MODE_PRIVATE).getString("kGCM_KEY", "")!!
                val userInfo = AppPreferences(context).getUserInfo()
                matchRequest.setParams(mapOf(mode, token, "member_id" to userInfo?.optString("userId")))
                matchRequester.request(matchRequest)
            }
            // params is always built, but the status report is sent only when memberId is neither
            // null nor empty.
            if (!memberId.isNullOrEmpty()) {
                val statusRequester = HttpRequester(context)
                statusRequester.showProgress = false
                val statusRequest: ApiRequest = ApiFormApp(context).params(params)
                statusRequester.request(statusRequest)
            }
            fragment.completeInit()
        } catch (e: SuspendFailure) {
            AppPreferences(context).saveUserInfo(null)
            fragment.completeInit()
        }
    }
}
