package app.ui

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.exception.SuspendFailure
import app.network.HttpRequester
import app.storage.prefs.AppPreferences
import kr.co.fenlera.base.core.theme.ThemeFactory
import kr.co.fenlera.common.http.ApiFormApp

/** The app's activities: one launcher for activity results and one for permissions, each with its callback. */
open class BaseActivity : AppCompatActivity() {
    var activityResultCallback: ActivityResultCallback<in ActivityResult>? = null
    var permissionResultCallback: ActivityResultCallback<in Map<String, Boolean>>? = null

    val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        activityResultCallback?.onActivityResult(it)
    }

    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permissionResultCallback?.onActivityResult(it)
    }

    /** Clears the saved login and reports the member logged out, as LoginSyncSession does. */
    suspend fun logout() {
        val preferences = AppPreferences(this)
        val memberId = preferences.getUserInfo()?.optString("userId") ?: ""
        preferences.saveUserInfo(null)
        if (memberId.isEmpty()) return
        try {
            val requester = HttpRequester(this)
            requester.showProgress = false
            requester.request(
                ApiFormApp(this).params(mapOf("mode" to "set_login_stat", "login_stat" to "N", "member_id" to memberId))
            )
        } catch (e: SuspendFailure) {
            return
        }
    }

    /** Applies the stored theme's bar style again. */
    fun refreshOnResume() {
        ThemeFactory.createTheme(this)
    }
}
