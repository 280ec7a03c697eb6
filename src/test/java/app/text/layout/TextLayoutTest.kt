package app.text.layout

import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import app.text.layout2.TextDirectionMapper
import app.text.layout2.TruncatedTextLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextLayoutTest {
    private val paint = TextPaint().apply { textSize = 20f }

    @Test
    fun truncatedLayoutCountsVisibleLinesAndEllipsis() {
        val text = "one two three four five six seven eight nine ten eleven twelve"
        val cut = TruncatedTextLayout(text, 120f, paint, truncateAtEnum = TextUtils.TruncateAt.END, maxLines = 2)
        assertEquals(2, cut.getVisibleLineCount())
        assertTrue(cut.ellipsized())
        // an ellipsized line reports the end of the whole text
        assertEquals(text.length, cut.getLineEnd(1))
        assertEquals(cut.getLineStart(1) + cut.getEllipsisStart(1), cut.getLineVisibleEnd(1))

        val whole = TruncatedTextLayout("short", 500f, paint)
        assertEquals(1, whole.getVisibleLineCount())
        assertFalse(whole.ellipsized())
        assertEquals(5, whole.getLineEnd(0))
    }

    @Test
    fun directionIndexesMapInOrder() {
        assertEquals(TextDirectionHeuristics.RTL, TextDirectionMapper.toTextDirectionHeuristic(1))
        assertEquals(TextDirectionHeuristics.LOCALE, TextDirectionMapper.toTextDirectionHeuristic(5))
        assertEquals(TextDirectionHeuristics.FIRSTSTRONG_LTR, TextDirectionMapper.toTextDirectionHeuristic(9))
    }

    @Test
    fun rangesPackClampAndCollapse() {
        val range = TextRangeUtils.createRange(5, 50)
        assertEquals(5, TextRange.getStart(range))
        assertEquals(50, TextRange.getEnd(range))
        assertEquals(TextRangeUtils.createRange(5, 20), TextRangeUtils.coerceRange(range, 0, 20))
        assertEquals(range, TextRangeUtils.coerceRange(range, 0, 60))
        assertEquals(TextRangeUtils.createRange(7, 7), TextRangeUtils.collapsedRange(7))
        try {
            TextRangeUtils.createRange(-1, 2)
            fail("a negative start is refused")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun placeholdersAreClippedToTheParagraph() {
        val inside = AnnotatedText.Range(Placeholder(), 12, 15)
        val outside = AnnotatedText.Range(Placeholder(), 30, 32)
        @Suppress("UNCHECKED_CAST")
        val clipped = PlaceholderUtils.clipToRange(listOf(inside, outside), 10, 20) as List<AnnotatedText.Range<Placeholder>>
        assertEquals(listOf(2 to 5), clipped.map { it.start to it.end })
        try {
            PlaceholderUtils.clipToRange(listOf(AnnotatedText.Range(Placeholder(), 8, 12)), 10, 20)
            fail("a placeholder across the paragraph's edge is refused")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
