/*
 * Removes the intro fragment once an animation ends, using the given fragment's own manager; the
 * other three animation callbacks do nothing.
 */
package app.intro

import android.animation.Animator
import kr.co.fenlera.base.core.WMainActivity
import kr.co.fenlera.base.core.fragments.WebRootFragment

class FragmentRemovalListener(val fragment: WebRootFragment, val activity: WMainActivity) : Animator.AnimatorListener {
    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Removal is skipped when the fragment is detached or already leaving, because its
        // parentFragmentManager is then unusable.
        if (fragment.isAdded && !fragment.isRemoving) {
            fragment.parentFragmentManager
            val parent = activity.findIntroFragment()
            if (parent != null) {
                // commitAllowingStateLoss avoids an exception if activity state was already saved.
                fragment.parentFragmentManager.beginTransaction().remove(parent).commitAllowingStateLoss()
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
