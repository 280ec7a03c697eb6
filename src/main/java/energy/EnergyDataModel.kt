/*
 * Holds one energy reading: a float value with optional hour, day, month and year. Equality and
 * hashing cover all five fields.
 */
package energy

class EnergyDataModel(
    private val hour: String? = null,
    private val day: Int? = null,
    private val month: String? = null,
    private val year: Int? = null,
    private var value: Float,
) {

    fun getDay(): Int? = day

    fun getHour(): String? = hour

    fun getMonth(): String?  = month

    fun getValue(): Float = value

    fun getYear(): Int? = year

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EnergyDataModel) return false

        if (hour != other.hour) return false
        if (day != other.day) return false
        if (month != other.month) return false
        if (year != other.year) return false
        // Kotlin compiles this to Float.compare, so NaN equals NaN and 0.0 differs from -0.0. That
        // matches the bit-based hashCode of Float.
        if (value.compareTo(other.value) != 0) return false

        return true
    }

    override fun hashCode(): Int {
        // Calling hashCode on a null value gives 0. Each later field is folded in by multiplying
        // by 31 and adding its hash.
        var result = hour.hashCode()
        result = 31 * result + day.hashCode()
        result = 31 * result + month.hashCode()
        result = 31 * result + year.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun toString(): String {
        return "EnergyDataModel(hour=$hour, day=$day, month=$month, year=$year, value=$value)"
    }
}
