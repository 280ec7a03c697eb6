package app.text;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class TextBoundariesTest {
    @Test
    public void wordAndPunctuationBoundaries() {
        TextBoundaries boundaries = new TextBoundaries(Locale.US, "hello, world");
        assertEquals(5, boundaries.followingBoundary(0));
        assertEquals(6, boundaries.followingBoundary(5));
        assertEquals(12, boundaries.followingBoundary(8));
        assertEquals(7, boundaries.precedingBoundary(12));
        assertEquals(5, boundaries.precedingBoundary(6));
        // no boundary before the start: the index itself
        assertEquals(0, boundaries.precedingBoundary(0));
    }
}
