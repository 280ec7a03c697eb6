/*
 * When its alarm fires, asks the strip widget provider to refresh every placed instance and then
 * lets AlarmReceiver handle the alarm as usual. The refresh is a standard ACTION_APPWIDGET_UPDATE
 * broadcast listing all current instance ids.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.nordelia.viva.AlarmReceiver;

public class VivaOnOffStripWidgetUpdateReceiver extends AlarmReceiver {
    public static void sendUpdateBroadcast(Context context) {
        Intent intent = new Intent(context, VivaOnOffStripWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, VivaOnOffStripWidget.class));

        // No broadcast is sent when no strip widget is placed.
        if (ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Attaches the context before anything else in this method.
        attachContext(context);
        sendUpdateBroadcast(context);
        super.onReceive(context, intent);
    }
}
