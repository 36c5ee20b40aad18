package app.intro

import kotlinx.coroutines.CoroutineScope
import kr.co.fenlera.base.core.WMainActivity

class FirstRunCoroutine(val fragment: IntroFragment, val mainActivity: WMainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.registerPushKey()
        // The flag is cleared only after registerPushKey returns, so a failure leaves it set.
        // commit writes synchronously.
        val editor = mainActivity.getSharedPreferences("_pref_app", 0).edit()
        editor.putBoolean("kFirstProcessV2", false).commit()
        mainActivity.checkForAppUpdate()
    }
}
