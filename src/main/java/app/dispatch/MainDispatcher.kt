/*
 * Sealed base for a main-thread coroutine dispatcher that also implements Delay. Timeouts go to
 * Delay's default invokeOnTimeout, and subclasses must return an immediate dispatcher of this same
 * type.
 */
package app.dispatch

import kotlin.coroutines.CoroutineContext as g_2
import kotlinx.coroutines.DisposableHandle as c1_2
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher as i2_2
import kotlinx.coroutines.Delay as u0_2

@OptIn(InternalCoroutinesApi::class)
sealed class MainDispatcher : i2_2(), u0_2 {

    override fun invokeOnTimeout(delayMillis: Long, argument: Runnable, context: g_2): c1_2 {
        return super<u0_2>.invokeOnTimeout(delayMillis, argument, context)
    }

    abstract override val immediate: MainDispatcher
}
