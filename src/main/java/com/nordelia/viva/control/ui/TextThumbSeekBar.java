/*
 * Draws a text label on a seek bar so that it follows the thumb. The label is read from the view's
 * tag on every draw, so a tag must be set before the view is first drawn. The constructor sets the
 * paint and half of thumbPadding as left and right padding. onDraw maps progress to an x position
 * across that padded track.
 */
package com.nordelia.viva.control.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.nordelia.viva.R;

public class TextThumbSeekBar extends AppCompatSeekBar {
    private Rect textBounds = new Rect();
    private int thumbPadding = 160;
    private Paint textPaint;

    public TextThumbSeekBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, R.attr.seekBarStyle);
    }

    public TextThumbSeekBar(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initPaint();
    }

    private void initPaint() {
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.rgb(146, 158, 165));
        this.textPaint.setTextSize(24.0f);
        this.textPaint.setTypeface(Typeface.create("Inter-Medium", 0));

        // With thumbPadding 160 this gives 80 px on each side, and the text offset in onDraw
        // assumes exactly that padding.
        setPadding(this.thumbPadding / 2, 0, this.thumbPadding / 2, 0);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String charSequence = getTag().toString();
        this.textPaint.getTextBounds(charSequence, 0, charSequence.length(), this.textBounds);
        float progressFraction = (float) getProgress() / getMax();
        // Shift the text so that it stays centered on the thumb across the padded track
        float offset = (this.thumbPadding - this.textBounds.width()) / 2 - this.thumbPadding * progressFraction;
        // The baseline is set half the text height below the view's middle, which centres the
        // glyph bounds vertically.
        canvas.drawText(charSequence, getWidth() * progressFraction + offset, getHeight() / 2.0f + this.textBounds.height() / 2.0f, this.textPaint);
    }
}
