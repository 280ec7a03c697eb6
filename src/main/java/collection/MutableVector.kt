package collection

/** A growable array over [content], of which the first [size] slots are used. */
class MutableVector<T>(private var content: Array<T?>, size: Int) {
    var size: Int = size
        private set

    fun add(element: T): Boolean {
        if (size == content.size) content = content.copyOf(maxOf(1, size * 2))
        content[size++] = element
        return true
    }

    fun clear() {
        content.fill(null, 0, size)
        size = 0
    }

    @Suppress("UNCHECKED_CAST")
    fun sortWith(comparator: Comparator<T>) {
        (content as Array<T>).sortWith(comparator, 0, size)
    }

    @Suppress("UNCHECKED_CAST")
    inline fun forEachReversed(block: (T) -> Unit) {
        for (i in size - 1 downTo 0) block(get(i))
    }

    @Suppress("UNCHECKED_CAST")
    operator fun get(index: Int): T = content[index] as T
}
