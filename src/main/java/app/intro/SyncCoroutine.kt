/*
 * Suspend function object that only calls proceed on the given fragment.
 */
package app.intro

import kotlinx.coroutines.CoroutineScope

class SyncCoroutine(val fragment: IntroFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.proceed()
    }
}
