/*
 * Ends a strip-widget flash: it puts the button_strip_widget background back on the button the
 * StripFlashRunnable changed and sends that as a partial update.
 */
package com.nordelia.viva.widgets;

import android.widget.RemoteViews;

import com.nordelia.viva.R;

class StripResetRunnable implements Runnable {

    private final StripFlashRunnable flashRunnable;
    private final RemoteViews views;

    StripResetRunnable(StripFlashRunnable flashRunnable, RemoteViews views) {
        this.flashRunnable = flashRunnable;
        this.views = views;
    }

    @Override
    public void run() {
        // The button id is found again from the flash's index, so the reset hits the same button
        // that flashed.
        views.setInt(VivaOnOffStripWidgetUpdateIntentService.imageButtonIds[flashRunnable.index], "setBackgroundResource", R.drawable.button_strip_widget);


        flashRunnable.manager.partiallyUpdateAppWidget(flashRunnable.widgetId, views);
    }
}
