/*
 * Wraps an Android Layout for a piece of text and records whether that text was cut short. The
 * init block picks BoringLayoutFactory or StaticLayoutFactory using boring metrics and desired
 * width from LayoutIntrinsics, then works out how many lines are visible and whether text was
 * ellipsized or dropped. Most methods pass straight through to the chosen layout; bottom,
 * getLineEnd and getLineVisibleEnd adjust results for cut text.
 */
package app.text.layout2

import android.graphics.Canvas
import android.graphics.Path
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import app.text.span.EllipsisSpan

/**
 * directionIndex defaults to 2, which TextDirectionMapper maps to FIRSTSTRONG_LTR, and the default
 * LayoutIntrinsics is built from the same text, paint and index.
 */
class TruncatedTextLayout(
    charSequence: CharSequence,
    width: Float = 0f,
    textPaint: TextPaint,
    alignmentIndex: Int = 0,
    truncateAtEnum: TextUtils.TruncateAt? = null,
    directionIndex: Int = 2,
    lineSpacingMultiplier: Float = 1f,
    lineSpacingExtra: Float = 0f,
    includePad: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    leftPadding: Int = 0,
    rightPadding: Int = 0,
    hyphenation: Int = 0,
    tabStops: IntArray? = null,
    tabStops2: IntArray? = null,
    layoutIntrinsics: LayoutIntrinsics = LayoutIntrinsics(
        charSequence, textPaint, directionIndex),
) {
    private val layout: Layout
    private val intrinsics: LayoutIntrinsics = layoutIntrinsics
    /**
     * The layout line count, capped at maxLines.
     */
    private val visibleLineCount: Int
    private val ellipsized: Boolean

    init {
        val end = charSequence.length
        val direction = TextDirectionMapper.toTextDirectionHeuristic(directionIndex)
        val alignment = AlignmentMapper.toAlignment(alignmentIndex)
        // nextSpanTransition returns end when no EllipsisSpan lies in the range, so a smaller
        // result means one exists; for 10 characters without such spans it returns 10 and this is
        // false.
        val hasEllipsisSpan = charSequence is Spanned &&
                charSequence.nextSpanTransition(-1, end, EllipsisSpan::class.java) < end
        val boring = intrinsics.boringMetrics
        // The boring path needs boring metrics, a desired width that fits and no EllipsisSpan; the
        // negated <= also sends a NaN width to the static path.
        layout = if (boring == null ||
            !(intrinsics.desiredWidth <= width) || hasEllipsisSpan) {
            StaticLayoutFactory.create(
                charSequence, 0, charSequence.length,
                textPaint,
                Math.ceil(width.toDouble()).toInt(),
                direction,
                alignment,
                maxLines,
                truncateAtEnum,
                Math.ceil(width.toDouble()).toInt(),
                lineSpacingMultiplier,
                lineSpacingExtra,
                hyphenation,
                includePad,
                leftPadding = leftPadding,
                rightPadding = rightPadding,
                tabStops = tabStops,
                tabStops2 = tabStops2,
            )
        } else {
            // Rounded up, so a width of 99.2 becomes 100, used both as the width and as the last
            // argument.
            val newWidth = Math.ceil(width.toDouble()).toInt()
            BoringLayoutFactory.create(
                charSequence, textPaint, newWidth,
                boring, alignment, includePad, truncateAtEnum, newWidth)
        }
        visibleLineCount = minOf(layout.lineCount, maxLines)
        ellipsized = if (visibleLineCount < maxLines)
            false
        else if (layout.getEllipsisCount(visibleLineCount - 1) > 0)
            true
        else
            layout.getLineEnd(visibleLineCount - 1) != charSequence.length
    }

    /**
     * When text was cut, the bottom of the last visible line; otherwise the full layout height.
     */
    val bottom: Int
        get() =
            if (ellipsized)
                layout.getLineBottom(visibleLineCount - 1)
            else
                layout.height

    /**
     * A nonzero ellipsis start makes the line report the end of the whole text instead of its own
     * end.
     */
    fun getLineEnd(line: Int): Int =
        if (layout.getEllipsisStart(line) == 0)
            layout.getLineEnd(line)
        else
            layout.text.length

    /**
     * With a nonzero ellipsis start the visible end is line start plus that offset, so 30 plus 12
     * gives 42.
     */
    fun getLineVisibleEnd(line: Int): Int =
        if (layout.getEllipsisStart(line) == 0)
            layout.getLineVisibleEnd(line)
        else
            layout.getLineStart(line) + layout.getEllipsisStart(line)

    fun ellipsized() = ellipsized

    /**
     * Baseline, bottom and top are converted to Float; the other accessors keep the layout's own
     * types.
     */
    fun getLinebaseline(line: Int) = layout.getLineBaseline(line).toFloat()

    fun getLineBottom(line: Int) = layout.getLineBottom(line).toFloat()

    fun getVisibleLineCount() = visibleLineCount

    fun getEllipsisCount(line: Int) = layout.getEllipsisCount(line)

    fun getEllipsisStart(line: Int) = layout.getEllipsisStart(line)

    fun getLineForOffset(offset: Int) = layout.getLineForOffset(offset)

    fun getLineForVertical(vertical: Int) = layout.getLineForVertical(vertical)

    fun getLineLeft(line: Int) = layout.getLineLeft(line)

    fun getLineRight(line: Int) = layout.getLineRight(line)

    fun getLineStart(line: Int) = layout.getLineStart(line)

    fun getLineTop(line: Int) = layout.getLineTop(line).toFloat()

    fun getOffsetForHorizontal(vertical: Int, horizontal: Float) =
        layout.getOffsetForHorizontal(vertical, horizontal)

    fun getParagraphDirection(line: Int) = layout.getParagraphDirection(line)

    fun getPrimaryHorizontal(offset: Int) = layout.getPrimaryHorizontal(offset)

    fun getSecondaryHorizontal(offset: Int) =
        layout.getSecondaryHorizontal(offset)

    fun getSelectionPath(start: Int, end: Int, dest: Path) =
        layout.getSelectionPath(start, end, dest)

    fun getText(): CharSequence = layout.text

    fun isRtlChar(offset: Int) = layout.isRtlCharAt(offset)

    /**
     * Draws the chosen layout directly, without clipping to bottom.
     */
    fun draw(canvas: Canvas) = layout.draw(canvas)
}
