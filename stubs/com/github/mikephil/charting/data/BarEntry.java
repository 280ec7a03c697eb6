// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
}
