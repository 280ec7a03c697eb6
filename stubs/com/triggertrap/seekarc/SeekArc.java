// Stand-in for the SeekArc circular slider library (JitPack only, not served here): the thermostat
// layout's arc, drawn as one plain ring over 270 degrees with its thumb at the progress. A touch
// moves the thumb to the touched angle and tells the listener, as the library's arc does.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {
    private static final int START_ANGLE = 135;
    private static final int SWEEP_ANGLE = 270;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setColor(0xFF2E7D32);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        invalidate();
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    /** The thumb's centre on the ring, relative to this view. */
    public Point getThumbCenter() {
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * (double) progress / max);
        double radius = (Math.min(getWidth(), getHeight()) - 2 * paint.getStrokeWidth()) / 2.0;
        return new Point((int) (getWidth() / 2.0 + radius * Math.cos(angle)), (int) (getHeight() / 2.0 + radius * Math.sin(angle)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN && listener != null) listener.onStartTrackingTouch(this);
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2.0, event.getX() - getWidth() / 2.0));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart <= SWEEP_ANGLE) setProgress((int) Math.round(fromStart / SWEEP_ANGLE * max), true);
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) listener.onStopTrackingTouch(this);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, START_ANGLE, SWEEP_ANGLE, false, paint);
        Point thumb = getThumbCenter();
        canvas.drawCircle(thumb.x, thumb.y, inset, paint);
    }
}
