/*
 * Configuration screen shown when a strip widget is placed. It also holds the static helpers that
 * store each widget's device list in the "VivaPreferences" shared preferences as a comma-separated
 * id string under "appwidget_" plus the widget id. onCreate reads the widget id and sets
 * RESULT_CANCELED first. The floating button then collects the checked items from the list
 * fragment, saves them, requests an update and returns RESULT_OK with the id.
 */
package com.nordelia.viva.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nordelia.viva.R;
import com.nordelia.viva.widgets.onoffconfig.OnOffItem;

public class VivaOnOffStripWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Keeps the INVALID_APPWIDGET_ID value until onCreate reads a real id from the launch extras.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * apply writes the change to disk in the background, while in-memory reads see the removal at
     * once.
     */
    public static void removeWidgetSettings(Context context, int widgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE).edit();
        prefs.remove("appwidget_" + widgetId);

        prefs.apply();
    }

    /**
     * Returns null when this widget has no saved list; flashDeviceStrip checks for that null.
     */
    public static String loadWidgetSettings(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE);
        return prefs.getString("appwidget_" + widgetId, null);
    }

    /**
     * items is the joined id string, for example "lamp1,preset2", stored with no further checks.
     */
    public static void saveWidgetSettings(Context context, int widgetId, String items) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("VivaPreferences", Context.MODE_PRIVATE).edit();
        prefs.putString("appwidget_" + widgetId, items);
        prefs.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the cancelled result first means that leaving the screen any other way tells the
        // host that setup was cancelled.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.viva_on_off_strip_widget_configure);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id, there is nothing to configure.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The title is set only when the toolbar has become the action bar.
        if (actionBar != null)
            actionBar.setTitle(R.string.viva_on_off_strip_widget_title);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saved list is built from the list fragment declared in the layout.
                ListFragment fragment =
                        (ListFragment) getSupportFragmentManager().findFragmentById(R.id.onOffFragment);

                // When the fragment is missing, nothing is saved, yet the update request and
                // RESULT_OK below still happen.
                if (fragment != null) {
                    StringBuilder activeItems = new StringBuilder();

                    Adapter adapter = fragment.getListAdapter();
                    // With no adapter, setup is cancelled and the activity closes.
                    if(adapter == null) {
                        setResult(RESULT_CANCELED, null);
                        finish();
                        return;
                    }

                    // Only checked items are joined, with commas between ids. For example, checked
                    // A, unchecked B and checked C give "A,C".
                    for (int i = 0; i < adapter.getCount(); i++) {
                        OnOffItem item = (OnOffItem)adapter.getItem(i);
                        if (item.isChecked()) {
                            activeItems.append(activeItems.length() == 0 ? "" : ",");
                            activeItems.append(item.getDeviceId());
                        }
                    }
                    // With no item checked, a toast is shown and the screen stays open so the user
                    // can pick devices.
                    if (activeItems.toString().equals("")) {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.viva_on_off_strip_widget_no_items, Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // The application context is passed so the save does not depend on this
                    // activity.
                    saveWidgetSettings(getApplicationContext(), appWidgetId, activeItems.toString());
                }

                // force refresh
                VivaOnOffStripWidgetUpdateIntentService.requestUpdate(getApplicationContext(), new int[]{appWidgetId}, null);

                Intent resultValue = new Intent();
                // The widget id is returned with RESULT_OK, so the host adds the configured
                // widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            }
        });
    }
}
