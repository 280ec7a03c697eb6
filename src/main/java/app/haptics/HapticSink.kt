package app.haptics

/** Turns a haptic code into feedback on a device. */
interface HapticSink {
    fun performHaptic(code: Int)
}
