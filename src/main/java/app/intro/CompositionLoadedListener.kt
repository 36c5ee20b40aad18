package app.intro

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieOnCompositionLoadedListener

/** Plays the Lottie splash once its composition is loaded. */
class CompositionLoadedListener(val lottieView: LottieAnimationView) : LottieOnCompositionLoadedListener {
    override fun onCompositionLoaded(composition: LottieComposition) {
        lottieView.playAnimation()
    }
}
