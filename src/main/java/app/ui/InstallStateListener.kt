package app.ui

import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import kr.co.fenlera.base.core.WMainActivity

/** Equal for the same activity: registering it again adds nothing, and onDestroy's unregister removes it. */
data class InstallStateListener(val activity: WMainActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: com.google.android.play.core.install.InstallState) {
        if(state.installStatus() == InstallStatus.DOWNLOADED) {
            // Completes the downloaded flexible update; Play then restarts the app to apply it.
            activity.appUpdateManager.completeUpdate()
        }
    }
}
