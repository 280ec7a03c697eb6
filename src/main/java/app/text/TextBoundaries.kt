package app.text

import java.util.Locale

/**
 * Wrapper around [IcuBreakIterator] that finds the boundaries around an index of a text.
 */
class TextBoundaries(locale: Locale, text: CharSequence) {
    /**
     * A single iterator is built over the whole text and reused for every query.
     */
    private val breakIterator = IcuBreakIterator(text, 0, text.length, locale)

    fun followingBoundary(index: Int): Int {
        val position = breakIterator.nextBoundary(index)
        // The kind of the next boundary decides whether to skip to the end of punctuation or of a
        // word.
        val boundary = if(breakIterator.isAfterPunctuation(position)) breakIterator.punctuationEnd(index) else breakIterator.wordEnd(index)
        // -1 means that no boundary was found
        return if (boundary != -1) boundary else index
    }

    /**
     * Mirrors followingBoundary; returns index itself when no earlier boundary exists.
     */
    fun precedingBoundary(index: Int): Int {
        val position = breakIterator.previousBoundary(index)
        val boundary = if(breakIterator.isOnPunctuation(position)) breakIterator.punctuationStart(index) else breakIterator.wordStart(index)
        return if(boundary != -1) boundary else index
    }
}
