/*
 * A settings screen whose notification switch, when the user flips it, starts a push-consent
 * change in the lifecycle coroutine scope. The switch first shows whether the system allows
 * notifications. setNotificationSwitch changes it with the listener detached, so updates made by
 * code, such as SettingsRefresh turning it off, start no consent change.
 */
package kr.co.fenlera.base.core

import android.os.Bundle
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import app.ui.BaseActivity
import app.ui.setNotificationSettings
import kotlinx.coroutines.launch
import kr.co.fenlera.base.R

/** The settings screen: the notification switch, whose change sets the push consent. */
class WSettingActivity : BaseActivity() {
    private lateinit var notificationSwitch: SwitchCompat

    private val switchListener = CompoundButton.OnCheckedChangeListener { _, checked ->
        lifecycleScope.launch { setNotificationSettings(checked, this@WSettingActivity) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        notificationSwitch = findViewById(R.id.notification_switch)
        // Must come after the findViewById above, because setNotificationSwitch reads the lateinit
        // switch.
        setNotificationSwitch(this, NotificationManagerCompat.from(this).areNotificationsEnabled())
    }

    companion object {
        /** Sets the switch without running its change. */
        fun setNotificationSwitch(activity: WSettingActivity, on: Boolean) {
            activity.notificationSwitch.setOnCheckedChangeListener(null)
            activity.notificationSwitch.isChecked = on
            activity.notificationSwitch.setOnCheckedChangeListener(activity.switchListener)
        }
    }
}
