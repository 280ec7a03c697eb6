// Stand-in for MPAndroidChart (not served here; a renderer): only the members that the energy screen calls.
// Shortens large values with a k, m, b or t suffix: 1500 gives "1.5k".
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};

    @Override public String getFormattedValue(float value) {
        int i = 0;
        double v = value;
        while (Math.abs(v) >= 1000 && i < SUFFIX.length - 1) { v /= 1000; i++; }
        return new DecimalFormat("###.#").format(v) + SUFFIX[i];
    }
}
