/*
 * Turns a haptic code into View feedback: the primary code gives a long press and the secondary a
 * text-handle move.
 */
package app.haptics

import android.view.HapticFeedbackConstants
import android.view.View

class HapticPerformer(private val view: View) : HapticSink {
    override fun performHaptic(code: Int) {
        // Primary is tested first, and codes matching neither are ignored.
        when {
            HapticCodes.isEqual(code, HapticCodes.primaryCode) -> {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            }
            HapticCodes.isEqual(code, HapticCodes.secondaryCode) -> {
                view.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE)
            }
        }
    }
}
