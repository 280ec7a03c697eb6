/*
 * Exposes TriggerOption's two haptic codes, read on each access, plus plain int helpers.
 */
package app.haptics

object HapticCodes {
    val primaryCode: Int
        get() = TriggerOption.primaryCode
    val secondaryCode: Int
        get() = TriggerOption.secondaryCode

    fun identity(code: Int): Int = code
    fun isEqual(first: Int, second: Int): Boolean = first == second
}
