/*
 * Applies a notification on/off choice from the settings screen. When enabling on API 33 or later
 * without the notification permission, it opens this app's system settings page and stores a
 * result callback instead of continuing. Otherwise, enabling continues through the marketing popup
 * fetch, and disabling records "N" and turns the switch off.
 */
package app.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import app.intro.TransportBackendAdapter
import app.marketing.MarketingPopupManager
import kr.co.fenlera.base.core.WSettingActivity

suspend fun setNotificationSettings(enabled: Boolean, wSettingActivity: WSettingActivity) {
    if (enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 notifications need a granted permission; without it, the user is
            // sent to this app's settings screen.
            if (ContextCompat.checkSelfPermission(wSettingActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.fromParts("package", wSettingActivity.packageName, null as String?)
                // Assigned before launch, replacing any callback already held by the activity.
                wSettingActivity.activityResultCallback = TransportBackendAdapter(wSettingActivity, 15)
                wSettingActivity.activityLauncher.launch(intent)
                // Returning here means no popup fetch and no switch change happen in this call.
                return
            }
        }
        MarketingPopupManager.fetchMarketingPopup(wSettingActivity, false, ActivityCallback(wSettingActivity, 0))
        return
    }
    // Disabling needs no permission check.
    MarketingPopupManager.setPushAgree(wSettingActivity, "N")
    WSettingActivity.setNotificationSwitch(wSettingActivity, false)
}
