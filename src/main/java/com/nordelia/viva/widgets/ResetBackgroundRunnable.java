/*
 * Second half of a lights-widget flash: it sets the button that FlashRunnable changed back to the
 * button_strip_widget drawable and pushes that as another partial update.
 */
package com.nordelia.viva.widgets;

import android.widget.RemoteViews;

import com.nordelia.viva.R;

class ResetBackgroundRunnable implements Runnable {

    private final FlashRunnable flashRunnable;
    private final RemoteViews views;

    @Override
    public void run() {
        // Reusing the flash's RemoteViews adds a later setInt on the same view, so the default
        // background replaces the flash colour.
        views.setInt(flashRunnable.viewId, "setBackgroundResource", R.drawable.button_strip_widget);
        flashRunnable.manager.partiallyUpdateAppWidget(flashRunnable.widgetId, views);
    }

    ResetBackgroundRunnable(FlashRunnable flashRunnable, RemoteViews views) {
        this.flashRunnable = flashRunnable;
        this.views = views;
    }
}
