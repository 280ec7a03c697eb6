package app.haptics

/** The two haptic codes that callers trigger: a long press and a text-handle move. */
object TriggerOption {
    const val primaryCode: Int = 0
    const val secondaryCode: Int = 9
}
