/*
 * Briefly changes the background of one lights-widget button. run sets the given drawable on that
 * view with a partial update, then 500 ms later a ResetBackgroundRunnable puts the default strip
 * background back. viewId, manager and widgetId are package-visible so the reset step can reuse
 * them.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.nordelia.viva.R;

class FlashRunnable implements Runnable {

    private final VivaLightsWidget widget;
    private final Context context;
    final int viewId;
    private final int backgroundRes;
    final AppWidgetManager manager;
    final int widgetId;

    FlashRunnable(VivaLightsWidget widget, Context context, int viewId, int backgroundRes, AppWidgetManager manager, int widgetId) {
        this.widget = widget;
        this.context = context;
        this.viewId = viewId;
        this.backgroundRes = backgroundRes;
        this.manager = manager;
        this.widgetId = widgetId;
    }

    @Override
    public void run() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.viva_lights_widget);
        views.setInt(viewId, "setBackgroundResource", backgroundRes);
        // Only the background changes: the widget keeps its other views and their click intents.
        manager.partiallyUpdateAppWidget(widgetId, views);
        // The reset is posted on the widget's own handler and gets these same RemoteViews, so it
        // touches only the background.
        widget.handler.postDelayed(new ResetBackgroundRunnable(this, views), 500);
    }
}
