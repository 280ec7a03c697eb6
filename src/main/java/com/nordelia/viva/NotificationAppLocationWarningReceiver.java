/*
 * Handles a tap on the location-permission warning. It removes that notification, broadcasts a
 * request to close open system dialogs, and opens this app's details page in system settings.
 */
package com.nordelia.viva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class NotificationAppLocationWarningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationHelper helper = new NotificationHelper(context);
        helper.cancelLocationPermissionNotification();

        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);

        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        i.setData(uri);
        // The flag is required because a receiver context is not an activity, and starting an
        // activity from it without a new task fails.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
