/*
 * Holds two int identifiers, assigned once in the static initializer.
 */
package app.resourceids;

public final class DrawableResIds {
    public static final int ICON_ID;
    public static final int IMAGE_ID;

    static {
        ICON_ID = 2131099719;
        IMAGE_ID = 2131099720;
    }
}
