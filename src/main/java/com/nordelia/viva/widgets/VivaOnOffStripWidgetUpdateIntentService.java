/*
 * Refreshes the on/off strip home-screen widgets in a background job. enqueueUpdate packs widget
 * ids, size options and a cache flag into an intent, and onHandleWork runs updateWidget for each
 * id. updateWidget picks a one-to-five-slot layout from the configured device count and the
 * widget's minimum width. updateWidgetContent then fills that layout from cached devices or from a
 * CustomerInfoCommand response, and renderDevices binds devices to slots by position. When an app
 * token exists, the chosen layout id is stored per widget in the "VivaPreferences"
 * SharedPreferences under "widget_layout_<id>".
 */
package com.nordelia.viva.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.android.volley.VolleyError;
import com.nordelia.viva.AppUtilsKt;
import com.nordelia.viva.R;
import com.nordelia.viva.models.gateway.Gateway;
import com.nordelia.viva.models.gateway.OnOffDevice;
import com.nordelia.viva.models.gateway.OnOffDevices;

import app.util.AppUtils;
import logging.Logger2;
import rest.Callback;
import rest.CustomerInfoCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class VivaOnOffStripWidgetUpdateIntentService extends JobIntentService {
    /**
     * Slot n of a widget uses imageButtonIds[n]; renderDevices walks devices by position and stops
     * at the fifth.
     */
    public static final int[] imageButtonIds = { R.id.imageButton01, R.id.imageButton02, R.id.imageButton03, R.id.imageButton04, R.id.imageButton05 };

    public VivaOnOffStripWidgetUpdateIntentService() {
        if (Logger2.isLoggable(4)) {
            Logger2.instance().log("Started VivaOnOffStripWidgetUpdateIntentService");
        }
    }

    private Drawable loadDrawable(Context context, int id) {
        // Passing a null theme loads the resource without applying any theme attributes.
        return context.getResources().getDrawable(id, null);
    }

    /**
     * Each slot's tap becomes a broadcast to the widget provider that carries the device id and
     * widget id as extras.
     */
    private static PendingIntent buildButtonPendingIntent(Context context, String deviceId,
                                                          int deviceIndex, int appWidgetId) {
        Intent onClickIntent = new Intent(context, VivaOnOffStripWidget.class);
        onClickIntent.setAction("com.nordelia.viva.BUTTON_ACTION");
        onClickIntent.putExtra("com.nordelia.viva.DEVICE_ID", deviceId);
        onClickIntent.putExtra("com.nordelia.viva.APP_WIDGET_ID", appWidgetId);
        // PendingIntent matching ignores extras, so this widget-id data URI keeps the intents of
        // different widgets apart. The deviceIndex request code keeps the slots within one widget
        // apart.
        onClickIntent.setData(Uri.parse(String.format("%d", appWidgetId)));

        return PendingIntent.getBroadcast(context, deviceIndex, onClickIntent, AppUtilsKt.getPendingIntentFlags());
    }

    public static void clearWidgetLayout(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("widget_layout_" + appWidgetId);
        editor.apply();
    }

    /**
     * Returns 0 when no layout has been saved for this widget.
     */
    public static int getWidgetLayout(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", MODE_PRIVATE);

        return prefs.getInt("widget_layout_" + appWidgetId, 0);
    }

    public static void saveWidgetLayout(Context context, int appWidgetId, int layoutId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The saved value can be 0 when updateWidget found no layout that fits the width.
        editor.putInt("widget_layout_" + appWidgetId, layoutId);
        editor.apply();
    }

    /**
     * Work runs later in onHandleWork. A fromCache value of true renders from
     * OnOffDevices.readCache instead of querying the server.
     */
    public static void enqueueUpdate(Context context, int[] appWidgetIds, Bundle widgetOptions, boolean fromCache) {
        Intent intent = new Intent(context, VivaOnOffStripWidgetUpdateIntentService.class);
        intent.setAction("com.nordelia.viva.ACTION_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.putExtra("com.nordelia.viva.WIDGET_OPTIONS", widgetOptions);
        intent.putExtra("com.nordelia.viva.FROM_CACHE", fromCache);

        // JobIntentService needs one fixed job id per service class, so every update shares 1000.
        enqueueWork(context, VivaOnOffStripWidgetUpdateIntentService.class, 1000, intent);
    }

    /**
     * Always fetches fresh device state rather than using the cache.
     */
    public static void requestUpdate(Context context, int[] appWidgetIds, Bundle widgetOptions) {
        enqueueUpdate(context, appWidgetIds, widgetOptions, false);
    }

    // Scales the bitmap's alpha channel to the given value (0-255)
    private Bitmap withAlpha(Bitmap b, int alpha) {
        // Canvas needs a mutable bitmap, so an immutable one is first copied as ARGB_8888.
        b = b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
        // DST_IN keeps the destination pixels and multiplies their alpha by the source alpha. With
        // alpha 85, an opaque pixel ends at about 85/255, one third opacity.
        new Canvas(b).drawColor((alpha & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return b;
    }

    private void renderDevices(Collection<OnOffDevice> devices, RemoteViews views, Context context,
                               AppWidgetManager appWidgetManager, int appWidgetId) {
        // Parallel to imageButtonIds, so slot n's label goes to textViewIds[n].
        int[] textViewIds = new int[] { R.id.textView01, R.id.textView02, R.id.textView03, R.id.textView04, R.id.textView05 };

        int index = 0;

        for (OnOffDevice device : devices) {
            // a widget has at most five slots
            if (index == imageButtonIds.length) break;
            Drawable drawable;
            Bitmap icon = null;
            Bitmap gray_icon = null;
            boolean active = device.isOn();

            // The outer switch groups the types drawn from a bitmap, and the inner one picks that
            // bitmap.
            switch (device.getType()) {
                case ON_OFF:
                case ON_OFF_LIGHT:
                case SMART_LIGHT:
                case LOCK:
                    switch (device.getType()) {
                        case ON_OFF:
                            drawable = loadDrawable(context, R.drawable.onoff);
                            break;
                        case ON_OFF_LIGHT:
                        case SMART_LIGHT:
                            drawable = loadDrawable(context, R.drawable.light_on);
                            break;
                        case LOCK:
                            drawable = loadDrawable(context, R.drawable.lock);
                            break;
                        default:
                            drawable = null;
                            break;
                    }

                    if (drawable != null) {
                        // The cast assumes these drawables are bitmap resources.
                        BitmapDrawable bd = (BitmapDrawable) drawable;
                        icon = bd.getBitmap();
                        gray_icon = withAlpha(((BitmapDrawable) drawable).getBitmap(), 85);
                        // An off device shows the one-third-opacity copy, and an on device shows
                        // the full icon.
                        views.setImageViewBitmap(imageButtonIds[index], active ? icon : gray_icon);
                    }
                    break;
                case PRESET:
                    // Preset slots use a fixed image whatever the device's on state.
                    views.setImageViewResource(imageButtonIds[index], R.drawable.preset);
                    break;
                // Other types keep the layout's default image but still get a label and a click
                // intent below.
                default:
                    break;
            }

            views.setTextViewText(textViewIds[index], device.getLabel());
            // No click intent is set while the device's state is IN_FLIGHT.
            if (device.getActiveState() != OnOffDevice.ActiveState.IN_FLIGHT) {
                views.setOnClickPendingIntent(imageButtonIds[index], buildButtonPendingIntent(context, device.getId(), index, appWidgetId));
            }

            index++;
        }

        // A single push to the widget after all slots are filled.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private void updateWidgetContent(final Context context, final AppWidgetManager appWidgetManager,
                                     final int appWidgetId, boolean fromCache, int layout) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // The stored settings string decides which devices appear and in what order, through
        // getOrderedOnOffDevicesArray.
        final String settings = VivaOnOffStripWidgetConfigureActivity.loadWidgetSettings(context, appWidgetId);

        if (fromCache) {
            final OnOffDevices onOffDevices = OnOffDevices.readCache(context);

            // With no cache, nothing is rendered and the widget keeps whatever it showed before.
            if (onOffDevices != null) {
                final ArrayList<OnOffDevice> devices = onOffDevices.getOrderedOnOffDevicesArray(settings);
                renderDevices(devices, views, context, appWidgetManager, appWidgetId);
            }
        } else {
            // The fresh path renders only from this callback. An error is ignored, which also
            // leaves the current content in place.
            Callback<Gateway> callback = new Callback<Gateway>() {
                @Override
                public void onSuccess(Gateway gateway) {
                    OnOffDevices onOffDevices = gateway.getControllableDevices(context);
                    final ArrayList<OnOffDevice> devices = onOffDevices.getOrderedOnOffDevicesArray(settings);
                    renderDevices(devices, views, context, appWidgetManager, appWidgetId);
                }
                @Override
                public void onError(VolleyError error) { }
            };
            final CustomerInfoCommand command = new CustomerInfoCommand(context);
            command.addListener(callback);
            command.execute();
        }
    }

    /**
     * Indexed by device count minus one, so layouts[2] is the three-slot strip.
     */
    private static final int[] layouts = new int[]{
            R.layout.viva_on_off_strip_1_widget,
            R.layout.viva_on_off_strip_2_widget,
            R.layout.viva_on_off_strip_3_widget,
            R.layout.viva_on_off_strip_4_widget,
            R.layout.viva_on_off_strip_5_widget
    };

    private void updateWidget(int appWidgetId, Bundle widgetOptions, boolean fromCache) {
        String appToken = AppUtils.getAppToken(this);
        String settings = VivaOnOffStripWidgetConfigureActivity.loadWidgetSettings(getApplicationContext(), appWidgetId);
        int count;

        // Nothing to do for an unconfigured widget while an app token exists
        if ((settings == null || settings.equals("")) && appToken != null && appToken.length() > 0) {
            return;
        }

        // Reached with null settings only when there is no app token, and then it shows all five
        // slots.
        if (settings == null) {
            count = 5;
        } else {
            // Settings are a comma-separated id list, so "a,b,c" gives count 3. An empty string
            // splits into one empty element, giving count 1.
            ArrayList<String> idList = new ArrayList<String>(Arrays.asList(settings.split(",")));
            count = idList.size();
        }
        if (count > 5) {
            count = 5;
        }
        int layout = layouts[count - 1];
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        // Options passed with the request take precedence over the ones the manager currently
        // reports.
        Bundle options = widgetOptions != null ? widgetOptions : appWidgetManager.getAppWidgetOptions(appWidgetId);

        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

        // Pick the largest layout that fits both the widget width and the device count
        if (minWidth > 0 && maxWidth > 0) {
            layout = 0;
            // Each slot needs 65 units of width. With minWidth 200 and count 5, the 325 and 260
            // checks fail and 195 picks the three-slot layout. Below 65, the layout stays 0 and no
            // content is drawn.
            if (minWidth >= 325 && count >= 5) {
                layout = R.layout.viva_on_off_strip_5_widget;
            } else if (minWidth >= 260 && count >= 4) {
                layout = R.layout.viva_on_off_strip_4_widget;
            } else if (minWidth >= 195 && count >= 3) {
                layout = R.layout.viva_on_off_strip_3_widget;
            } else if (minWidth >= 130 && count >= 2) {
                layout = R.layout.viva_on_off_strip_2_widget;
            } else if (minWidth >= 65 && count >= 1) {
                layout = R.layout.viva_on_off_strip_1_widget;
            }
            if (layout != 0) {
                updateWidgetContent(getApplicationContext(), appWidgetManager, appWidgetId, fromCache, layout);
            }
        }
        // Without a token, the bare layout is pushed with no device content. If the width was not
        // reported, that layout is the count-based one.
        if (appToken == null || appToken.equals("")) {
            if (layout != 0) {
                RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), layout);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        } else {
            // With a token, only the layout is recorded. When the widths are missing, no content
            // update runs on this path.
            saveWidgetLayout(getApplicationContext(), appWidgetId, layout);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals("com.nordelia.viva.ACTION_UPDATE")) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            Bundle widgetOptions = intent.getBundleExtra("com.nordelia.viva.WIDGET_OPTIONS");
            // A missing flag means fetching from the server.
            boolean fromCache = intent.getBooleanExtra("com.nordelia.viva.FROM_CACHE", false);

            for (int id : appWidgetIds) {
                updateWidget(id, widgetOptions, fromCache);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is initialised before the first log call that depends on it.
        Logger2.instance().init(this);
        if (Logger2.isLoggable(4)) {
            Logger2.instance().log("VivaOnOffStripWidgetUpdateIntentService onCreate");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (Logger2.isLoggable(4)) {
            Logger2.instance().logf("VivaOnOffStripWidgetUpdateIntentService onStartCommand: %s", action);
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
