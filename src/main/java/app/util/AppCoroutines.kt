package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object AppCoroutines {

    /**
     * Each call gets a fresh scope; cancel the work through the returned Job.
     */
    fun launchIo(work: suspend () -> Unit): Job = CoroutineScope(Dispatchers.IO).launch { work() }

    fun launchMain(work: suspend () -> Unit): Job = CoroutineScope(Dispatchers.Main).launch { work() }
}
