// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
// The chart keeps its data and axes and draws one plain bar per entry, scaled to the largest value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class BarChart extends FrameLayout {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint();
    private BarData data;
    private MarkerView marker;
    private OnChartValueSelectedListener listener;
    private String noDataText = "No chart data available.";

    public BarChart(Context context) { this(context, null); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }

    public ComponentBase getDescription() { return description; }
    public ComponentBase getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; }
    public MarkerView getMarker() { return marker; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { this.listener = listener; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setDoubleTapToZoomEnabled(boolean enabled) {}
    public void setDrawBarShadow(boolean enabled) {}
    public void setDrawGridBackground(boolean enabled) {}
    public void setFitBars(boolean enabled) {}
    public void clearValues() { data = null; invalidate(); }
    public void notifyDataSetChanged() { invalidate(); }
    public void animateXY(int durationX, int durationY) { invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSets().isEmpty()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().density);
            canvas.drawText(noDataText, 0, getHeight() / 2f, paint);
            return;
        }
        float max = 0;
        int count = 0;
        for (IBarDataSet set : data.getDataSets()) {
            for (Entry e : ((BarDataSet) set).getEntries()) { max = Math.max(max, e.getY()); count++; }
        }
        if (count == 0 || max <= 0) return;
        float slot = getWidth() / (float) count;
        int i = 0;
        for (IBarDataSet set : data.getDataSets()) {
            paint.setColor(((BarDataSet) set).getColor());
            for (Entry e : ((BarDataSet) set).getEntries()) {
                float left = slot * i++ + slot * (1 - data.getBarWidth()) / 2;
                canvas.drawRect(left, getHeight() * (1 - e.getY() / max), left + slot * data.getBarWidth(), getHeight(), paint);
            }
        }
    }
}
