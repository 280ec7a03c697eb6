package com.nordelia.viva.wizard.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.nordelia.viva.R;

import java.util.ArrayList;
import java.util.List;

/** Whether the app is exempt from battery optimisation, and the screens that let a person exempt it. */
public class BatteryOptimizationUtil {
    private final Context context;

    public BatteryOptimizationUtil(Context context) {
        this.context = context;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** The system's request for this app first, then its list of apps, which only opens settings. */
    public List<OptimizationIntent> getRelevantIntentsForManufacturer() {
        List<OptimizationIntent> intents = new ArrayList<>();
        intents.add(new OptimizationIntent(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName())), false));
        intents.add(new OptimizationIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), true));
        return intents;
    }

    public class OptimizationIntent {
        public final Intent intent;
        public final String title;
        public final String message;
        public final String buttonText;
        public final String retryMessage;
        private final boolean opensSettings;

        OptimizationIntent(Intent intent, boolean opensSettings) {
            this.intent = intent;
            this.opensSettings = opensSettings;
            this.title = context.getString(R.string.battery_opt_title);
            this.message = context.getString(R.string.battery_opt_alert_description);
            this.buttonText = context.getString(R.string.battery_opt_alert_title);
            this.retryMessage = context.getString(R.string.battery_opt_alert_description);
        }

        public boolean wouldOpenSettings() {
            return opensSettings;
        }

        public void applyIntent(Activity activity) {
            activity.startActivity(intent);
        }
    }
}
