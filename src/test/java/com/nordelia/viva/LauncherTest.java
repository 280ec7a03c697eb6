package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppUtils;

/** After an upgrade a logged-in app runs its location service again, whose receivers raise the warnings. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void theUpgradeStartsTheLocationServiceAndItsReceiversWarn() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppUtils.setAppToken(context, "token-1");
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do started = shadowOf(context).getNextStartedService();
        while (!started.getComponent().getClassName().equals(VivaForegroundService.class.getName()));
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("missingTokenTag").get().size());

        VivaForegroundService service = Robolectric.buildService(VivaForegroundService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE).contains(context.getString(R.string.app_name)));
        // off wifi the warning is scheduled (WorkManager is one for the process: warnings that other tests
        // scheduled are counted out); with both location providers off the user is told
        int warnings = WorkManager.getInstance(context).getWorkInfosByTag("wifiWarningSingleTag").get().size();
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(warnings + 1, WorkManager.getInstance(context).getWorkInfosByTag("wifiWarningSingleTag").get().size());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(context.getString(R.string.location_notification_message),
                shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theLocationPermissionWarningsButtonOpensTheAppSettings() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppUtils.setAppToken(context, "token-1");
        new NotificationHelper(context).showLocationPermissionNotification();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.getActiveNotifications()[0].getNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(context).getNextStartedActivity().getAction());
        assertNull(shadowOf(notifications).getNotification(2));
    }
}
