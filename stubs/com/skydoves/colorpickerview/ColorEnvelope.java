// Stand-in for skydoves' ColorEnvelope (not served here): the picked colour as {alpha, red, green, blue}.
package com.skydoves.colorpickerview;

import android.graphics.Color;

public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int[] getArgb() {
        return new int[] {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
    }
}
