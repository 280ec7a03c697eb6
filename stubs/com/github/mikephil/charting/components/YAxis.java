// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    public void setSpaceTop(float percent) { spaceTop = percent; }
}
