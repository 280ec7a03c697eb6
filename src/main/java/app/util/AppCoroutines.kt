/*
 * Starts coroutines on a chosen dispatcher: IO, Main, the shared main-thread scope, or a private
 * single-thread executor. Every launcher except launch builds a fresh CoroutineScope with no
 * parent, so the returned Job is the only handle for cancelling that work.
 */
package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

object AppCoroutines {

    fun launchIo(work: suspend () -> Unit): Job = CoroutineScope(Dispatchers.IO).launch { work() }

    fun launchMain(work: suspend () -> Unit): Job = CoroutineScope(Dispatchers.Main).launch { work() }

    /** The app-wide scope; its work runs on the main thread, as the views it touches need. */
    val scope = CoroutineScope(Dispatchers.Main)

    fun launch(work: suspend CoroutineScope.() -> Unit): Job = scope.launch { work() }

    fun launchAsync(work: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(Dispatchers.IO).launch { work() }

    /**
     * Every block passed to backgroundThreadUsingExecutor runs on this one thread, so those blocks
     * never execute in parallel, although they can interleave at suspension points.
     */
    private val executor = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    fun backgroundThreadUsingExecutor(work: suspend CoroutineScope.() -> Unit): Job = CoroutineScope(executor).launch { work() }
}
