/*
 * Base for a typed key-value bag; Empty answers null for every key.
 */
package app.viewmodel

abstract class CreationExtras {
    interface Key<T>

    val extras: MutableMap<Key<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: Key<T>): T?

    object Empty : CreationExtras() {
        override fun <T> get(key: Key<T>): T? = null
    }
}
