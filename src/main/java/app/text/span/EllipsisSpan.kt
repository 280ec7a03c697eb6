package app.text.span

/** Marks text that a layout must be free to cut with an ellipsis, so it is never laid out as one boring line. */
class EllipsisSpan
