// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {}
