/*
 * Value type holding a placeholder's width, height and vertical alignment, with equality, hashing
 * and text built field by field. Width and height are long values that are compared, hashed and
 * printed only through UnitValue helpers. The int alignment goes only through
 * PlaceholderVerticalAlign helpers, so the class never interprets the raw numbers itself.
 */
package app.text.layout;

import unit.UnitValue;

public final class Placeholder {
    private long width;
    private long height;
    private int placeholderVerticalAlign;

    public final long getWidth() {
        return this.width;
    }

    public final long getHeight() {
        return this.height;
    }

    public final int getPlaceholderVerticalAlign() {
        return this.placeholderVerticalAlign;
    }

    /**
     * Checks identity, then type, then width, height and alignment in that order, returning false
     * at the first mismatch.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Placeholder)) {
            return false;
        } else {
            long width = this.getWidth();
            Placeholder placeholder = (Placeholder) other;
            if (!UnitValue.isEqual(width, placeholder.getWidth())) {
                return false;
            } else if (!UnitValue.isEqual(this.getHeight(), placeholder.getHeight())) {
                return false;
            } else {
                return PlaceholderVerticalAlign.isEqual(this.getPlaceholderVerticalAlign(), placeholder.getPlaceholderVerticalAlign());
            }
        }
    }

    @Override
    public int hashCode() {
        int widthHash = UnitValue.hash(this.getWidth());
        // Combines the helper hashes as (width*31 + height)*31 + align; hashes 1, 2 and 3 give
        // (1*31+2)*31+3 = 1026.
        int result = widthHash * 31 + UnitValue.hash(this.getHeight());
        return result * 31 + PlaceholderVerticalAlign.hash(this.getPlaceholderVerticalAlign());
    }

    /**
     * Each field is formatted by its helper's describe, producing Placeholder(width=...,
     * height=..., placeholderVerticalAlign=...).
     */
    @Override
    public String toString() {
        long width = this.getWidth();
        long height = this.getHeight();
        String align = PlaceholderVerticalAlign.describe(this.getPlaceholderVerticalAlign());
        String text = "Placeholder(width=" + UnitValue.describe(width) + ", height=" + UnitValue.describe(height) + ", placeholderVerticalAlign=" + align + ")";
        return text;
    }
}
