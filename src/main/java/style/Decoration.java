package style;

/** A line drawn with text. */
public enum Decoration {
    NONE,
    UNDERLINE,
    LINE_THROUGH
}
