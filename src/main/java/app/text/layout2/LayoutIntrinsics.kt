package app.text.layout2

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint

/** What a text needs before it is laid out: its one-line metrics, when it has them, and its width. */
class LayoutIntrinsics(private val charSequence: CharSequence, private val textPaint: TextPaint, directionIndex: Int) {
    private val direction = TextDirectionMapper.toTextDirectionHeuristic(directionIndex)

    val boringMetrics: BoringLayout.Metrics? by lazy { BoringLayout.isBoring(charSequence, textPaint, direction, false, null) }

    val desiredWidth: Float by lazy {
        boringMetrics?.width?.toFloat() ?: Layout.getDesiredWidth(charSequence, textPaint)
    }
}
