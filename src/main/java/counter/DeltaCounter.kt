package counter

/**
 * Holds an integer that can be shifted by a delta or overwritten.
 */
data class DeltaCounter(private var count: Int = 0) {

    fun getCount(): Int = count

    fun add(delta: Int) {
        count += delta
    }

    fun setCount(count: Int) {
        this.count = count
    }
}
