package app.intro

import kr.co.fenlera.base.core.fragments.WebRootFragment

/** Hides the intro once the first page shows. */
class IntroCompletionRunner(val fragment: WebRootFragment, val kind: Int) : Runnable {
    override fun run() {
        WebRootFragment.hideIntroAfterLoad(fragment)
    }
}
