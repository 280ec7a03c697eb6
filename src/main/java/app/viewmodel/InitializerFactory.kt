/*
 * Creates ViewModels by matching the requested class against the stored initializers and passing
 * the creation extras to the matching lambda.
 */
package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerFactory(vararg initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    private val initializers: Array<out ViewModelInitializer<*>> = initializers

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T {
        // The last initializer registered for the class wins.
        var viewModel: T? = null
        for (initializer in initializers) {
            if (initializer.clazz == modelClass) {
                viewModel = initializer.initializer(extras) as? T
            }
        }
        // If no initializer's clazz equals modelClass exactly, viewModel stays null and require
        // throws IllegalArgumentException naming the class. Subclasses and superclasses of a
        // registered class do not match.
        require(viewModel != null) {
            "No initializer set for given class ${modelClass.name}"
        }
        return viewModel
    }
}
