package com.nordelia.viva.widgets.onoffconfig;

/** A device or preset that the strip widget's configuration lists, checked when the widget is to show it. */
public class OnOffItem {
    private final String deviceId;
    private final String label;
    private boolean checked;

    public OnOffItem(String deviceId, String label) {
        this.deviceId = deviceId;
        this.label = label;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The row's text. */
    @Override
    public String toString() {
        return label;
    }
}
