/*
 * Selects the placeholder ranges that RangeUtils.intersects reports as touching start..end and
 * requires each to lie wholly inside that span. It then returns copies, in their original order,
 * with offsets counted from start.
 */
package app.text.layout;

import java.util.ArrayList;
import java.util.List;

public final class PlaceholderUtils {

    private static final List<AnnotatedText.Range<Placeholder>> filterAndShiftToRange(List<AnnotatedText.Range<Placeholder>> ranges, int start, int end) {
        List<AnnotatedText.Range<Placeholder>> result = new ArrayList<>(ranges.size());
        int index = 0;

        for (int last = ranges.size() - 1; index <= last; ++index) {
            AnnotatedText.Range<Placeholder> it = ranges.get(index);
            if (RangeUtils.intersects(start, end, it.getStart(), it.getEnd())) {
                result.add(it);
            }
        }

        ranges = result;
        result = new ArrayList<>(ranges.size());
        index = 0;

        for (int last = ranges.size() - 1; index <= last; ++index) {
            AnnotatedText.Range<Placeholder> range = ranges.get(index);
            // Any selected range that reaches outside start..end aborts the whole call with
            // IllegalArgumentException, so a placeholder cannot straddle the paragraph edge.
            boolean inside = start <= range.getStart() && range.getEnd() <= end;
            if (!inside) {
                String message = "placeholder can not overlap with paragraph.".toString();
                throw new IllegalArgumentException(message);
            }

            // With start 10, a range 12..15 becomes 2..5 and keeps the same item.
            result.add(new AnnotatedText.Range<>(range.getItem(), range.getStart() - start, range.getEnd() - start));
        }

        return result;
    }

    /**
     * Raw-typed entry point that passes its arguments straight to filterAndShiftToRange.
     */
    public static final List clipToRange(List list, int start, int end) {
        return filterAndShiftToRange(list, start, end);
    }
}
