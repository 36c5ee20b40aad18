package app.intro

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.fenlera.base.core.WMainActivity

/**
 * Continues the intro. Kind 0, the answer of the first-launch marketing popup: the first-launch steps
 * (FirstRunCoroutine). Kind 1, run once the permissions are answered: the startup requests (SyncCoroutine).
 */
class PopupCallback(val kind: Int, val activity: WMainActivity, val fragment: IntroFragment) : (Boolean) -> Unit, Runnable {
    override fun invoke(agreed: Boolean) {
        activity.lifecycleScope.launch(block = FirstRunCoroutine(fragment, activity))
    }

    override fun run() {
        activity.lifecycleScope.launch(block = SyncCoroutine(fragment))
    }
}
