package ui

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.ui.setNotificationSettings
import kotlinx.coroutines.CoroutineScope
import kr.co.fenlera.base.core.WSettingActivity

/** Back from the system's app settings: notifications allowed now go on to the consent, else the switch goes off. */
class SettingsRefresh(val activity: WSettingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            setNotificationSettings(true, activity)
        } else {
            WSettingActivity.setNotificationSwitch(activity, false)
        }
    }
}
