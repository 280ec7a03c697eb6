package app.jobfuture

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * Wraps Job into a ListenableFuture.
 */
class JobFuture<R>(
    private val job: Job,
    private val future: SettableFuture<R> = SettableFuture.create<R>()
) : ListenableFuture<R> by future {

    /**
     * Requires setResult to be called before the job completes normally; otherwise the completion
     * check below fails.
     */
    init {

        // Mirror the job's completion onto the future: a normally finished job must have
        // completed the future already, a cancelled job cancels it, a failed job fails it
        job.invokeOnCompletion { error ->

            if (error == null) {
                // Throws IllegalArgumentException if the job finished without setResult having
                // been called.
                require(future.isDone)
            } else if (error is CancellationException) {
                future.cancel(true)
            } else {
                // Reports the underlying cause when there is one, rather than the wrapper
                // exception.
                future.setException(error.cause ?: error)
            }
        }
    }

    fun setResult(result: R) {
        future.set(result)
    }

}
