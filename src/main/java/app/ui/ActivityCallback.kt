package app.ui

import kr.co.fenlera.base.core.WSettingActivity

/** The consent popup's answer, shown on the settings screen's notification switch. */
class ActivityCallback(val activity: WSettingActivity, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(agreed: Boolean) {
        WSettingActivity.setNotificationSwitch(activity, agreed)
    }
}
