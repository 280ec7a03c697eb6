package app.text.layout;

/** Where a placeholder sits on its line, as an int code from 1 to 7. */
public final class PlaceholderVerticalAlign {
    private static final String[] NAMES = {"AboveBaseline", "Top", "Bottom", "Center", "TextTop", "TextBottom", "TextCenter"};

    public static boolean isEqual(int first, int second) {
        return first == second;
    }

    public static int hash(int value) {
        return Integer.hashCode(value);
    }

    public static String describe(int value) {
        return value >= 1 && value <= NAMES.length ? NAMES[value - 1] : "Invalid";
    }
}
