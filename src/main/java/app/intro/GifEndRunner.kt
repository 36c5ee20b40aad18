package app.intro

import pl.droidsonroids.gif.AnimationListener

/** Runs the intro's end once the GIF splash has played. */
class GifEndRunner(val runner: Runnable) : AnimationListener {
    override fun onAnimationCompleted(loopNumber: Int) {
        runner.run()
    }
}
