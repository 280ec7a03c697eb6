package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class InitializerFactoryTest {
    class Counter(val start: Int) : ViewModel()
    class Other : ViewModel()

    private val start = object : androidx.lifecycle.viewmodel.CreationExtras.Key<Int> {}

    @Test
    fun lambdasMakeTheViewModelsTheyAreRegisteredFor() {
        val builder = InitializerFactoryBuilder()
        builder.addInitializer(Counter::class) { Counter(1) }
        builder.addInitializer(Counter::class) { extras -> Counter(extras[start] ?: 0) }
        val factory = builder.build()
        val extras = MutableCreationExtras().apply { set(start, 7) }
        // the later registration for the same class wins
        assertEquals(7, factory.create(Counter::class.java, extras).start)
        // through a provider too
        assertEquals(0, ViewModelProvider(ViewModelStore(), factory)[Counter::class.java].start)
        try {
            factory.create(Other::class.java, extras)
            fail("a class with no initializer is refused")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
