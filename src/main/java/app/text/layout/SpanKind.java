/*
 * Package-private enum of four span kinds, usable only within app.text.layout.
 */
package app.text.layout;

enum SpanKind {
    Paragraph, Span, VerbatimTts, String
}
