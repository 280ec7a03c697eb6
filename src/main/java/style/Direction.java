package style;

/** The direction of a paragraph or of a bidi run. */
public enum Direction {
    LTR,
    RTL
}
