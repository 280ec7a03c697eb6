package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import kotlin.ranges.IntRange;

import org.junit.Test;

public class TextTest {
    @Test
    public void appendValueUsesTheTransformOrTheValue() {
        StringBuilder out = new StringBuilder();
        AppendUtilKt.appendValue(out, 7, value -> "#" + value);
        AppendUtilKt.appendValue(out, 'x', null);
        AppendUtilKt.appendValue(out, null, null);
        AppendUtilKt.appendValue(out, 2.5, null);
        assertEquals("#7xnull2.5", out.toString());
    }

    @Test
    public void matchGroupsCompareByValueAndRange() {
        assertEquals(new MatchGroup("ab", new IntRange(0, 1)), new MatchGroup("ab", new IntRange(0, 1)));
        assertNotEquals(new MatchGroup("ab", new IntRange(0, 1)), new MatchGroup("ab", new IntRange(3, 4)));
    }
}
