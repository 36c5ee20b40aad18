package app.ui

import com.google.android.play.core.install.InstallStateUpdatedListener
import kr.co.fenlera.base.core.WMainActivity

/** Equal for the same activity: registering it again adds nothing, and onDestroy's unregister removes it. */
data class InstallStateListener(val activity: WMainActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: com.google.android.play.core.install.InstallState) {
        // 11 = update downloaded, ready to be installed
        if(state.installStatus() == 11) {
            // Completes the downloaded flexible update; Play then restarts the app to apply it.
            activity.appUpdateManager.completeUpdate()
        }
    }
}
