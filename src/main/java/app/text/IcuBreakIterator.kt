package app.text

import java.text.BreakIterator
import java.util.Locale

/**
 * Word and punctuation boundaries in [text] between [start] and [end], over the platform's word
 * break iterator. Every query answers -1 when there is no such boundary.
 */
class IcuBreakIterator(private val text: CharSequence, private val start: Int, private val end: Int, locale: Locale) {
    private val iterator: BreakIterator = BreakIterator.getWordInstance(locale).apply {
        setText(this@IcuBreakIterator.text.subSequence(start, end).toString())
    }

    private fun inner(offset: Int) = (offset - start).coerceIn(0, end - start)

    private fun outer(boundary: Int) = if (boundary == BreakIterator.DONE) -1 else boundary + start

    fun nextBoundary(offset: Int): Int = if (offset >= end) -1 else outer(iterator.following(inner(offset)))

    fun previousBoundary(offset: Int): Int = if (offset <= start) -1 else outer(iterator.preceding(inner(offset)))

    fun isOnPunctuation(offset: Int): Boolean = offset in start until end && isPunctuation(text[offset])

    fun isAfterPunctuation(offset: Int): Boolean = offset in (start + 1)..end && isPunctuation(text[offset - 1])

    fun punctuationEnd(offset: Int): Int {
        var i = offset
        while (i < end && isPunctuation(text[i])) i++
        return if (i > offset) i else -1
    }

    fun punctuationStart(offset: Int): Int {
        var i = offset
        while (i > start && isPunctuation(text[i - 1])) i--
        return if (i < offset) i else -1
    }

    fun wordEnd(offset: Int): Int {
        val boundary = nextBoundary(offset)
        return if (boundary != -1 && boundary > start && Character.isLetterOrDigit(text[boundary - 1])) boundary else -1
    }

    fun wordStart(offset: Int): Int {
        val boundary = previousBoundary(offset)
        return if (boundary != -1 && boundary < end && Character.isLetterOrDigit(text[boundary])) boundary else -1
    }

    private fun isPunctuation(c: Char): Boolean = when (Character.getType(c).toByte()) {
        Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION, Character.START_PUNCTUATION,
        Character.END_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
}
