package app.text.layout;

import graphics.DrawPath;
import graphics.ShadowStyle;

import java.util.List;

public interface TextLayout {

    float getWidth();

    float getHeight();

    float getMaxIntrinsicWidth();

    boolean didOverflowHeight();

    style.Direction getParagraphDirection(int offset);

    style.Direction getBidiRunDirection(int offset);

    /**
     * color is passed as a packed long, not an object.
     */
    void paint(graphics.DrawCanvas canvas, long color, ShadowStyle shadow, style.Decoration decoration);

    float getFirstBaseline();

    geometry.ContentRect getCursorRect(int offset);

    /**
     * Line methods take an index into the lines that getLineCount counts.
     */
    float getLineLeft(int lineIndex);

    float getLineRight(int lineIndex);

    float getLineTop(int lineIndex);

    float getLineBottom(int lineIndex);

    int getLineForOffset(int offset);

    int getLineForVerticalPosition(float vertical);

    geometry.ContentRect getBoundingBox(int offset);

    int getLineStart(int lineIndex);

    int getLineEnd(int lineIndex, boolean visibleEnd);

    List<geometry.ContentRect> getLineRects();

    float getHorizontalPosition(int offset, boolean usePrimaryDirection);

    DrawPath getPathForRange(int start, int end);

    /**
     * Takes a packed long position instead of separate x and y values.
     */
    int getOffsetForPosition(long position);

    /**
     * Returns a packed long that the caller unpacks.
     */
    long getWordBoundary(int offset);

    int getLineCount();
}
