/*
 * Maps an integer direction index to an Android TextDirectionHeuristic for TruncatedTextLayout.
 */
package app.text.layout2

import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics

object TextDirectionMapper {
    @JvmStatic
    fun toTextDirectionHeuristic(directionIndex: Int): TextDirectionHeuristic =
        when (directionIndex) {
            0 -> TextDirectionHeuristics.LTR
            1 -> TextDirectionHeuristics.RTL
            2 -> TextDirectionHeuristics.FIRSTSTRONG_LTR
            3 -> TextDirectionHeuristics.FIRSTSTRONG_RTL
            4 -> TextDirectionHeuristics.ANYRTL_LTR
            5 -> TextDirectionHeuristics.LOCALE
            else -> TextDirectionHeuristics.FIRSTSTRONG_LTR
        }
}
