package app.text.layout;

/** A text range packed in a long: start in the high 32 bits, end in the low 32 bits. */
public final class TextRange {
    public static int getStart(long range) {
        return (int) (range >> 32);
    }

    public static int getEnd(long range) {
        return (int) (range & 0xFFFFFFFFL);
    }

    public static long create(long packed) {
        return packed;
    }
}
