/*
 * Strip widget whose buttons toggle the devices picked for it in
 * VivaOnOffStripWidgetConfigureActivity. A BUTTON_ACTION broadcast looks up the tapped device in
 * the cached OnOffDevices and sends the opposite state, or applies it if it is a preset. It then
 * marks the device IN_FLIGHT in the cache and leaves the reply to ToggleCallback. Resize, unlock,
 * option-change and update events become update requests to
 * VivaOnOffStripWidgetUpdateIntentService. flashDeviceStrip finds a device's button position in
 * the saved list and posts StripFlashRunnable on the shared handler.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nordelia.viva.models.gateway.OnOffDevice;
import com.nordelia.viva.models.gateway.OnOffDevices;

import rest.Callback;
import rest.DeviceStateCommand;
import rest.PresetCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VivaOnOffStripWidget extends AppWidgetProvider {

    Handler handler = new Handler();

    /**
     * Example: with saved settings "a,b,c" and deviceId "b", the loop stops at i = 1 and button 1
     * flashes after 500 ms. An unknown id, or a widget with no saved settings, produces no flash.
     */
    final void flashDeviceStrip(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String deviceId, int drawableRes) {
        String widgetSettings = VivaOnOffStripWidgetConfigureActivity.loadWidgetSettings(context, appWidgetId);
        if (widgetSettings != null) {
            List<String> items = new ArrayList<>(Arrays.asList(widgetSettings.split(",")));
            int i = 0;

            // The scan stops at the first match, so if a device id appears twice only its first
            // button flashes.
            while (i < items.size() && !deviceId.equals(items.get(i))) {
                i++;
            }
            if (i < items.size()) {
                handler.postDelayed(new StripFlashRunnable(this, context, appWidgetId, i, drawableRes, appWidgetManager), 500);
            }
        }
    }

    /**
     * Handles a launcher's custom resize broadcast by turning cell spans into size options at 74
     * per cell. For example, spans 4 by 1 give a min width of 296 and a min height of 74.
     */
    private void handleResize(Context context, Intent intent) {
        int widgetId = intent.getIntExtra("widgetId", 0);

        int widgetSpanX = intent.getIntExtra("widgetspanx", 0);
        int widgetSpanY = intent.getIntExtra("widgetspany", 0);

        // A missing extra defaults to 0 and fails this check, so incomplete resize broadcasts are
        // ignored.
        if (widgetId > 0 && widgetSpanX > 0 && widgetSpanY > 0) {
            Bundle bundle = new Bundle();
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetSpanY * 74);
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetSpanX * 74);
            VivaOnOffStripWidgetUpdateIntentService.requestUpdate(context.getApplicationContext(), new int[]{widgetId}, bundle);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Both the saved device list and the stored layout are dropped, so nothing is kept for
        // deleted widget ids.
        for (int appWidgetId : appWidgetIds) {
            VivaOnOffStripWidgetConfigureActivity.removeWidgetSettings(context, appWidgetId);
            VivaOnOffStripWidgetUpdateIntentService.clearWidgetLayout(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction() != null) {
            // For a String, contentEquals gives the same result as equals.
            if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
                handleResize(context, intent);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // After the device is unlocked, every strip widget of this provider is refreshed
                // at once.
                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisWidget = new ComponentName(context, VivaOnOffStripWidget.class);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                VivaOnOffStripWidgetUpdateIntentService.enqueueUpdate(context.getApplicationContext(), appWidgetIds, null, false);
            } else if (intent.getAction().contentEquals("com.nordelia.viva.BUTTON_ACTION")) {

                // The device id is read here without a null check; getOnOffDevice decides what an
                // unknown id returns.
                String deviceId = intent.getStringExtra("com.nordelia.viva.DEVICE_ID");
                // -1 when the extra is missing, which makes ToggleCallback skip any flash.
                final int appWidgetId = intent.getIntExtra("com.nordelia.viva.APP_WIDGET_ID", -1);
                // With no cached device list, the tap is ignored.
                OnOffDevices devices = OnOffDevices.readCache(context);

                if (devices != null) {
                    final OnOffDevice device = devices.getOnOffDevice(deviceId);

                    if (device != null) {
                        final boolean oldState = device.isOn();
                        // The new state is the opposite of the cached state, so the request
                        // depends on what the cache last recorded.
                        final boolean newState = !oldState;

                        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        final ComponentName widgetName = new ComponentName(context, VivaOnOffStripWidget.class);


                        // One callback serves both the state command and the preset command below.
                        final Callback<Void> callback = new ToggleCallback(this, device, newState, devices, context, appWidgetManager, widgetName, appWidgetId, deviceId);
                        switch (device.getType()) {
                            case ON_OFF:
                            case ON_OFF_LIGHT:
                            case LOCK:
                            case SMART_LIGHT:
                                // Only the LOCK type sets the lock flag on the shared state
                                // command.
                                boolean isLock = device.getType() == OnOffDevice.Type.LOCK;
                                DeviceStateCommand deviceStateCommand = new DeviceStateCommand(context, isLock);
                                deviceStateCommand.addListener(callback);
                                deviceStateCommand.sendDeviceState(deviceId, newState);
                                break;
                            // Presets send only the id; newState still goes to the callback and is
                            // saved on success.
                            case PRESET:
                                PresetCommand presetCommand = new PresetCommand(context);

                                presetCommand.addListener(callback);
                                presetCommand.applyPreset(deviceId);
                                break;
                        }

                        // Save cache with device state to IN FLIGHT
                        device.setActiveState(OnOffDevice.ActiveState.IN_FLIGHT);
                        // The IN_FLIGHT marker is stored after the command is sent, and
                        // ToggleCallback clears it when the reply arrives.
                        devices.saveCache(context);
                    }
                }
            }
        }
        // super still runs for every action, including the ones handled above.
        super.onReceive(context, intent);
    }

    /**
     * New size options go straight to the update service for this one widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        VivaOnOffStripWidgetUpdateIntentService.requestUpdate(context.getApplicationContext(), new int[]{appWidgetId}, newOptions);
    }

    /**
     * The whole id array is handed to the update service in a single request.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        VivaOnOffStripWidgetUpdateIntentService.requestUpdate(context.getApplicationContext(), appWidgetIds, null);
    }
}
