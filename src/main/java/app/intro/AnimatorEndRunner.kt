/*
 * Animator listener that runs the given IntroCompletionRunner once an animation ends, while a
 * pause only reaches the base handler.
 */
package app.intro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class AnimatorEndRunner(val endAction: IntroCompletionRunner) : AnimatorListenerAdapter() {
    override fun onAnimationPause(animator: Animator) {
        super.onAnimationPause(animator)
    }

    override fun onAnimationEnd(animator: Animator) {
        endAction.run()
    }
}
