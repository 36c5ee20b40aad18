/*
 * Coroutine body whose only step calls proceed on the given fragment.
 */
package app.intro

import kotlinx.coroutines.CoroutineScope

class RefreshCoroutine(val fragment: IntroFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.proceed()
    }
}
