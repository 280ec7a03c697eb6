package unit;

/**
 * A text size packed in a long: the unit in bits 32-39 (0 unspecified, 1 sp, 2 em) and the float
 * value's bits in the low 32 bits.
 */
public final class UnitValue {
    private static final long UNIT_MASK = 0xFFL << 32;
    private static final long SP = 1L << 32;
    private static final long EM = 2L << 32;

    public static boolean isEqual(long first, long second) {
        return first == second;
    }

    public static int hash(long value) {
        return Long.hashCode(value);
    }

    public static String describe(long value) {
        float number = Float.intBitsToFloat((int) value);
        long unit = value & UNIT_MASK;
        if (unit == SP) return number + ".sp";
        if (unit == EM) return number + ".em";
        return unit == 0 ? "Unspecified" : "Invalid";
    }
}
