package app.viewmodel

import androidx.lifecycle.c1_2
import androidx.lifecycle.f1_2
import kotlin.reflect.KClass

class InitializerFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    /**
     * toTypedArray takes a snapshot, so initializers added after build do not reach that factory.
     */
    fun build(): f1_2.b_2 {
        return InitializerFactory(*initializers.toTypedArray())
    }

    fun <T : c1_2> addInitializer(
        clazz: KClass<T>,
        initializer: (extras: CreationExtras) -> T
    ) {
        // Order is kept; a later entry for the same class wins in the factory.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
}
