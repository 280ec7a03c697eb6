package app.jobfuture

import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class JobFutureTest {
    @Test
    fun mirrorsResultFailureAndCancellation() {
        val done = Job()
        val result = JobFuture<String>(done)
        result.setResult("ok")
        done.complete()
        assertEquals("ok", result.get())

        val failing = CompletableDeferred<Unit>()
        val failed = JobFuture<String>(failing)
        failing.completeExceptionally(IllegalStateException("boom"))
        try {
            failed.get()
            fail("a failed job fails the future")
        } catch (e: ExecutionException) {
            assertTrue(e.cause is IllegalStateException)
        }

        val cancelled = Job()
        val future = JobFuture<String>(cancelled)
        cancelled.cancel()
        assertTrue(future.isCancelled)
    }
}
