package app.text.layout2

import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.text.TextUtils

object StaticLayoutFactory {
    fun create(
        text: CharSequence, start: Int, end: Int, paint: TextPaint, width: Int,
        textDir: TextDirectionHeuristic, alignment: Layout.Alignment, maxLines: Int,
        ellipsize: TextUtils.TruncateAt?, ellipsizedWidth: Int, lineSpacingMultiplier: Float,
        lineSpacingExtra: Float, hyphenationFrequency: Int, includePadding: Boolean,
        leftPadding: Int, rightPadding: Int, tabStops: IntArray?, tabStops2: IntArray?,
    ): Layout = StaticLayout.Builder.obtain(text, start, end, paint, width)
        .setTextDirection(textDir)
        .setAlignment(alignment)
        .setMaxLines(maxLines)
        .setEllipsize(ellipsize)
        .setEllipsizedWidth(ellipsizedWidth)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setHyphenationFrequency(hyphenationFrequency)
        .setIncludePad(includePadding)
        .setIndents(tabStops ?: intArrayOf(leftPadding), tabStops2 ?: intArrayOf(rightPadding))
        .build()
}

object BoringLayoutFactory {
    fun create(
        text: CharSequence, paint: TextPaint, width: Int, metrics: BoringLayout.Metrics,
        alignment: Layout.Alignment, includePadding: Boolean, ellipsize: TextUtils.TruncateAt?,
        ellipsizedWidth: Int,
    ): Layout = BoringLayout.make(text, paint, width, alignment, 1f, 0f, metrics, includePadding, ellipsize, ellipsizedWidth)
}
