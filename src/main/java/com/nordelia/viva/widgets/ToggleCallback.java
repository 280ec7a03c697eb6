/*
 * Handles the reply to a toggle or preset command sent from a strip widget. onSuccess and onError
 * both go to onToggleResult. It saves newState only on success, clears the in-flight marker and
 * saves the device cache in both cases, then refreshes the strip widgets and may flash the pressed
 * button. context, manager and widgetName are package-visible for PresetRefreshRunnable.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.android.volley.VolleyError;
import com.nordelia.viva.R;
import com.nordelia.viva.models.gateway.OnOffDevice;
import com.nordelia.viva.models.gateway.OnOffDevices;

import rest.Callback;

class ToggleCallback implements Callback<Void> {
    private final VivaOnOffStripWidget widget;
    private final OnOffDevice device;
    private final boolean newState;
    private final OnOffDevices devices;
    final Context context;
    final AppWidgetManager manager;
    final ComponentName widgetName;
    private final int widgetId;
    private final String deviceId;

    ToggleCallback(VivaOnOffStripWidget widget, OnOffDevice device, boolean newState, OnOffDevices devices, Context context, AppWidgetManager manager, ComponentName widgetName, int widgetId, String deviceId) {
        this.widget = widget;
        this.device = device;
        this.newState = newState;
        this.devices = devices;
        this.context = context;
        this.manager = manager;
        this.widgetName = widgetName;
        this.widgetId = widgetId;
        this.deviceId = deviceId;
    }

    /**
     * A failed command leaves the cached on/off state as it was.
     */
    private void onToggleResult(boolean success) {
        if (success) {
            device.setOn(newState);
        }
        // This clears the IN_FLIGHT marker that VivaOnOffStripWidget set when it sent the command.
        device.setActiveState(OnOffDevice.ActiveState.NONE);
        // The cache is saved before any refresh is requested, so the refresh is asked for only
        // after the result has been stored.
        devices.saveCache(context);
        // Presets refresh the widgets after a delay, other devices right away
        if (device.getType() == OnOffDevice.Type.PRESET) {
            // new Handler() binds to the looper of the thread running this callback; a preset
            // refreshes 750 ms later instead of right away.
            new Handler().postDelayed(new PresetRefreshRunnable(this), 750);
        } else {
            VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(context.getApplicationContext(), manager.getAppWidgetIds(widgetName), null, true);
        }


        // A widgetId of -1 means the button intent carried no id, and then no flash is shown.
        if (!success && widgetId >= 0) {
            widget.flashDeviceStrip(context, manager, widgetId, deviceId, R.drawable.button_failed);
        } else if (success && widgetId >= 0 && device.getType() == OnOffDevice.Type.PRESET) {
            // Failure flashes for every device type, but success flashes only for presets. For
            // example, a light that switched on gets no flash, while a preset that applied gets
            // button_success.
            widget.flashDeviceStrip(context, manager, widgetId, deviceId, R.drawable.button_success);
        }
    }

    @Override
    public void onSuccess(Void response) {
        onToggleResult(true);
    }

    @Override
    public void onError(VolleyError error) {
        onToggleResult(false);
    }


}
