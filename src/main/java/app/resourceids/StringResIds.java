/*
 * Holds one int identifier, assigned once in the static initializer.
 */
package app.resourceids;

public final class StringResIds {
    public static final int STRING_ID;

    static {
        STRING_ID = 2132017431;
    }
}
