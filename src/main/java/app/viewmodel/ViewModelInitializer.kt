package app.viewmodel

import androidx.lifecycle.c1_2

/**
 * The factory matches clazz by exact class equality, so a subclass never uses this initializer.
 */
class ViewModelInitializer<T : c1_2>(
    val clazz: Class<T>,
    val initializer: (extras: CreationExtras) -> T
)
