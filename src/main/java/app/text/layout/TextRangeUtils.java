/*
 * Builds and clamps text ranges held as single longs; a new range is made by packing start and end
 * and passing the result to TextRange.create.
 */
package app.text.layout;

public final class TextRangeUtils {
    public static final long coerceRange(long range, int min, int max) {
        int coercedStart = kotlin.ranges.RangesKt.coerceIn(TextRange.getStart(range), min, max);
        int coercedEnd = kotlin.ranges.RangesKt.coerceIn(TextRange.getEnd(range), min, max);
        // Clamping 5..20 to 0..10 gives 5..10; when neither end changes, the original long is
        // returned as is. Kotlin's coerceIn throws if min exceeds max.
        long result = coercedStart == TextRange.getStart(range) && coercedEnd == TextRange.getEnd(range) ? range : createRange(coercedStart, coercedEnd);
        return result;
    }

    public static final long createRange(int start, int end) {
        return TextRange.create(packValidated(start, end));
    }

    // Packs start into the high 32 bits and end into the low 32 bits
    private static final long packValidated(int start, int end) {
        String message;
        if (start < 0) {
            message = "start cannot be negative. [start: " + start + "]";
            throw new IllegalArgumentException(message.toString());
        }

        if (end < 0) {
            message = "end cannot negative. [end: " + end + "]";
            throw new IllegalArgumentException(message.toString());
        }

        // Start 3 and end 7 pack to 3*2^32 + 7 = 12884901895.
        return (long)start << 32 | (long)end & 4294967295L;
    }

    public static final long collapsedRange(int offset) {
        // Start and end both equal offset, so a negative offset throws.
        long range = createRange(offset, offset);
        return range;
    }
}
