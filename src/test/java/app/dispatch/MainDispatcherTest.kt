package app.dispatch

import android.os.Handler
import android.os.Looper
import app.dispatch.MainDispatcherLoader.createMainHandler
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {
    @Test
    fun runsCoroutinesOnTheHandlersThread() {
        val looper = Looper.getMainLooper()
        assertSame(looper, looper.createMainHandler(true).looper)
        val dispatcher = MainDispatcherLoader.createDispatcher(Handler(looper), "main")
        val steps = mutableListOf<String>()
        CoroutineScope(dispatcher).launch {
            steps.add(if (Looper.myLooper() == looper) "main" else "other")
            delay(500)
            steps.add("after delay")
        }
        shadowOf(looper).idle()
        assertEquals(listOf("main"), steps)
        shadowOf(looper).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("main", "after delay"), steps)
        assertEquals("main", dispatcher.toString())
    }
}
