package app.bridge

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ProgressBar

/** Fades the progress bar out once its fill animation ends. */
class ProgressBarAnimatorListener(val progressBar: ProgressBar) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        progressBar.animate().alphaBy(1f).alpha(0f).setDuration(400L).start()
    }
}
