/*
 * Implements w_2's intercept by casting the chain to g_2 and chaining its d, w, c, h and a calls.
 */
package net.landevex

import eg.d0_2
import eg.w_2
import kg.g_2

object CoreInterceptor : w_2 {
    override fun intercept(chain: w_2.a_2): d0_2 {
        // A chain that is not a g_2 makes this cast throw ClassCastException.
        val realChain = chain as g_2
        val call = realChain.d()
        return realChain.c(exchange = call.w(realChain)).a(realChain.h())
    }
}
