/*
 * Adds an in-place reversal extension for mutable lists that wraps Collections.reverse.
 */
package app.util2

import java.util.Collections

open class ListUtils : CollectionsBase() {
    companion object {
        @JvmStatic
        fun <T> MutableList<T>.reverseInPlace() {
            Collections.reverse(this)
        }
    }
}
