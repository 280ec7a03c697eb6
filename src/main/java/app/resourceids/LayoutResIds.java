/*
 * Holds one int identifier, assigned once in the static initializer.
 */
package app.resourceids;

public final class LayoutResIds {
    public static final int LAYOUT_ID;

    static {
        LAYOUT_ID = 2130968759;
    }
}
