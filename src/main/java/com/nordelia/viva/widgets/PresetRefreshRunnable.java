/*
 * Delayed refresh that follows a preset command: it takes the context, manager and component name
 * from its ToggleCallback and enqueues an update for every strip widget of that component.
 */
package com.nordelia.viva.widgets;

import android.content.Context;

class PresetRefreshRunnable implements Runnable {

    private final ToggleCallback toggleCallback;

    @Override
    public void run() {
        // The application context is used so the queued update does not depend on the callback's
        // context.
        final Context applicationContext = toggleCallback.context.getApplicationContext();
        int[] appWidgetIds = toggleCallback.manager.getAppWidgetIds(toggleCallback.widgetName);
        VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(applicationContext, appWidgetIds, null, false);
    }

    PresetRefreshRunnable(ToggleCallback toggleCallback) {
        this.toggleCallback = toggleCallback;
    }
}
