/*
 * Collects initializers in registration order and packs them into an InitializerFactory, where a
 * later entry for the same class overrides an earlier one.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    fun build(): ViewModelProvider.Factory {
        return InitializerFactory(*initializers.toTypedArray())
    }

    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (extras: CreationExtras) -> T
    ) {
        // The KClass is stored as its Java Class so the factory can compare it with modelClass.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
}
