/*
 * Strip-widget version of FlashRunnable. It builds RemoteViews from the layout stored for the
 * widget and sets the flash drawable on the button at position index in imageButtonIds. 500 ms
 * later it hands the same views to a StripResetRunnable. widgetId, index and manager are
 * package-visible for that reset step.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

class StripFlashRunnable implements Runnable {

    private final VivaOnOffStripWidget widget;
    private final Context context;
    final int widgetId;
    final int index;
    private final int backgroundRes;
    final AppWidgetManager manager;

    StripFlashRunnable(VivaOnOffStripWidget widget, Context context, int widgetId, int index, int backgroundRes, AppWidgetManager manager) {
        this.widget = widget;
        this.context = context;
        this.widgetId = widgetId;
        this.index = index;
        this.backgroundRes = backgroundRes;
        this.manager = manager;
    }

    @Override
    public void run() {
        // The layout is looked up for this widget so the view id below refers to a button in that
        // layout.
        int layoutResId = VivaOnOffStripWidgetUpdateIntentService.getWidgetLayout(context, widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId);
        // index is the device's position in the widget's saved list, found by flashDeviceStrip; it
        // must be smaller than imageButtonIds.length.
        views.setInt(VivaOnOffStripWidgetUpdateIntentService.imageButtonIds[index], "setBackgroundResource", backgroundRes);
        manager.partiallyUpdateAppWidget(widgetId, views);
        widget.handler.postDelayed(new StripResetRunnable(this, views), 500);
    }
}
