package app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import kr.co.fenlera.base.core.WMainActivity

/** A push arrived or notices were read: the icon badge follows; the debugging action turns on WebView debugging. */
class PushReceiver(val activity: WMainActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "kr.co.fenlera.magic.PUSH" -> activity.currentTheme?.updateAppbadge()
            "kr.co.fenlera.ACTION.DEBUGGING" -> WebView.setWebContentsDebuggingEnabled(true)
        }
    }
}
