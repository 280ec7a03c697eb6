/*
 * Widget with two buttons that switch all lights on or off. updateWidget links each button to a
 * broadcast back to this provider that carries the widget id. onReceive matches the action, sends
 * LightsOnCommand or LightsOffCommand, and the callback flashes the pressed button with a success
 * or failure drawable through FlashRunnable. On success it also asks AlarmReceiver for a single
 * alarm aimed at VivaOnOffStripWidgetUpdateReceiver. FlashRunnable and ResetBackgroundRunnable
 * both post their delays on this provider's handler.
 */
package com.nordelia.viva.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.nordelia.viva.AlarmReceiver;
import com.nordelia.viva.AppUtilsKt;
import com.nordelia.viva.R;

import rest.Callback;
import rest.LightsOffCommand;
import rest.LightsOnCommand;

public class VivaLightsWidget extends AppWidgetProvider {

    /**
     * Created with the provider instance, so it is bound to the looper of the thread that builds
     * the provider.
     */
    Handler handler = new Handler();

    private static PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        // An explicit intent directed at this widget provider
        Intent intent = new Intent(context, VivaLightsWidget.class);
        intent.setAction(action);
        // onReceive reads this extra back with -1 as the default.
        intent.putExtra("com.nordelia.viva.APP_WIDGET_ID", appWidgetId);
        // The widget id doubles as the request code

        return PendingIntent.getBroadcast(context, appWidgetId, intent, AppUtilsKt.getPendingIntentFlags());
    }

    /**
     * updateAppWidget replaces the widget's whole view tree, so both click intents are set before
     * it is called.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.viva_lights_widget);

        // Set up button actions
        views.setOnClickPendingIntent(R.id.on, buildActionIntent(context, appWidgetId, "com.nordelia.viva.LIGHTS_ON_ACTION"));
        // Both buttons use the same request code, the widget id, but their intents have different
        // actions, so their PendingIntents stay separate and neither replaces the other.
        views.setOnClickPendingIntent(R.id.off, buildActionIntent(context, appWidgetId, "com.nordelia.viva.LIGHTS_OFF_ACTION"));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Rebuilds each listed widget in turn; an empty id array does nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // For each AppWidget
        for (int appWidgetId : appWidgetIds) {
            // Update each AppWidget as requested
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action, including the system widget broadcasts, skips this block and goes
        // straight to super.onReceive.
        if (intent.getAction() != null && (intent.getAction().equals("com.nordelia.viva.LIGHTS_ON_ACTION") || intent.getAction().equals("com.nordelia.viva.LIGHTS_OFF_ACTION"))) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Stays -1 when the extra is missing; the flash is then posted for widget id -1.
            final int appWidgetId = intent.getIntExtra("com.nordelia.viva.APP_WIDGET_ID", -1);
            if (intent.getAction().equals("com.nordelia.viva.LIGHTS_ON_ACTION")) {
                Callback<Void> lightsOnCallback = new Callback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        scheduleFlash(context, appWidgetManager, appWidgetId, R.id.on, R.drawable.button_success_left);
                        // The strip-widget refresh is scheduled only on success, with a delay
                        // argument of 2000.
                        AlarmReceiver.scheduleAlarm(context, VivaOnOffStripWidgetUpdateReceiver.class, AlarmReceiver.AlarmType.SINGLE, 2000L);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failed request only flashes the button; nothing else is refreshed.
                        scheduleFlash(context, appWidgetManager, appWidgetId, R.id.on, R.drawable.button_failed_left);
                    }
                };
                LightsOnCommand lightsOnCommand = new LightsOnCommand(context);
                // The listener is added before send, so it is in place before any reply arrives.
                lightsOnCommand.addListener(lightsOnCallback);
                lightsOnCommand.send();
            } else if (intent.getAction().equals("com.nordelia.viva.LIGHTS_OFF_ACTION")) {
                Callback<Void> lightsOffCallback = new Callback<Void>() {
                    @Override
                    public void onSuccess(Void response) {
                        scheduleFlash(context, appWidgetManager, appWidgetId, R.id.off, R.drawable.button_success_right);
                        // This mirrors the lights-on success path, using the right-hand drawable
                        // and the off button.
                        AlarmReceiver.scheduleAlarm(context, VivaOnOffStripWidgetUpdateReceiver.class, AlarmReceiver.AlarmType.SINGLE, 2000L);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Failure on the off button flashes button_failed_right.
                        scheduleFlash(context, appWidgetManager, appWidgetId, R.id.off, R.drawable.button_failed_right);
                    }
                };
                LightsOffCommand lightsOffCommand = new LightsOffCommand(context);
                lightsOffCommand.addListener(lightsOffCallback);
                lightsOffCommand.send();
            }
        }
        // super dispatches the standard widget broadcasts, for example an update to onUpdate.
        super.onReceive(context, intent);
    }

    /**
     * The flash starts 500 ms after the command result and is reset 500 ms after that by
     * ResetBackgroundRunnable.
     */
    private void scheduleFlash(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int viewId, int drawableId) {
        handler.postDelayed(new FlashRunnable(this, context, viewId, drawableId, appWidgetManager, appWidgetId), 500);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
