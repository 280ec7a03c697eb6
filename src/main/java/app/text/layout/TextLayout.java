/*
 * Describes a laid-out block of text that callers query and draw. It reports overall size and
 * height overflow, maps between text offsets, line indexes and vertical positions, and gives
 * geometry such as cursor and bounding rectangles, line rects and a Path for a range. It also
 * paints onto an Android Canvas.
 */
package app.text.layout;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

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
     * Takes the color as a long, plus shadow and decoration styles.
     */
    void paint(Canvas canvas, long color, ShadowStyle shadow, style.Decoration decoration);

    float getFirstBaseline();

    RectF getCursorRect(int offset);

    float getLineLeft(int lineIndex);

    float getLineRight(int lineIndex);

    float getLineTop(int lineIndex);

    float getLineBottom(int lineIndex);

    int getLineForOffset(int offset);

    int getLineForVerticalPosition(float vertical);

    RectF getBoundingBox(int offset);

    int getLineStart(int lineIndex);

    int getLineEnd(int lineIndex, boolean visibleEnd);

    List<RectF> getLineRects();

    float getHorizontalPosition(int offset, boolean usePrimaryDirection);

    Path getPathForRange(int start, int end);

    int getOffsetForPosition(long position);

    long getWordBoundary(int offset);

    int getLineCount();
}
