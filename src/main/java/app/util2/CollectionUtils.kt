package app.util2

/** Collections built from arrays, for the views that handle several views alike. */
object CollectionUtils {
    fun <T> arrayListOf(items: Array<T>): ArrayList<T> = ArrayList(items.asList())
}
