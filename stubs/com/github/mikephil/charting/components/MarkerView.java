// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
// A marker is a view laid over the chart that shows the selected entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {
    private BarChart chartView;

    public MarkerView(Context context) { super(context); }

    public BarChart getChartView() { return chartView; }
    public void setChartView(BarChart chart) { chartView = chart; }
    public void refreshContent(Entry e, Highlight highlight) {}
}
