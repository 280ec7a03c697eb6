package app.dispatch

import af.g_2
import qf.c1_2
import qf.i2_2
import qf.u0_2

sealed class MainDispatcher : i2_2(), u0_2 {

    /**
     * Uses u0_2's implementation of e explicitly through super<u0_2>.
     */
    override fun e(delayMillis: Long, argument: Runnable, context: g_2): c1_2 {
        return super<u0_2>.e(delayMillis, argument, context)
    }

    abstract val immediate: MainDispatcher
}
