package com.nordelia.viva.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import androidx.work.Data;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.util.AppUtils;
import app.web.bridge.WebViewController;
import backend.RunningApp;
import backend.VivaBackend;
import com.nordelia.viva.MainActivity;
import com.nordelia.viva.models.GatewayLocations;
import rest.AppInfoCommand;

/** The page's refreshGeofences (the gateway's geofences set again, a crossing reported to the backend) and getLocation (a high-accuracy fix handed to the page). */
@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private VivaBackend backend;

    @Before
    public void start() throws Exception {
        backend = new VivaBackend().start();
        RunningApp.INSTANCE.start(backend).saveToken(backend.issueToken());
        AppUtils.setStringPref(context, "User ID", "user-1");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(context.getPackageName(), true);
    }

    @After
    public void stop() throws Exception {
        backend.stop();
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aCrossingIsReportedAfterTheGeofencesAreSetAgain() throws Exception {
        new AppInfoCommand(context).execute();
        RunningApp.INSTANCE.waitFor(300, () -> GatewayLocations.load(context).size() == 1);
        // (WorkManager is one for the process: refreshes that other tests scheduled are counted out)
        int refreshes = WorkManager.getInstance(context).getWorkInfosByTag("geofenceRefreshSingleTag").get().size();
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://refreshGeofences('')");
        RunningApp.INSTANCE.idle();
        assertEquals(refreshes + 1, WorkManager.getInstance(context).getWorkInfosByTag("geofenceRefreshSingleTag").get().size());
        // the refresh that the page asked for runs as WorkManager runs it
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(), null, null, null, null);
        Executors.newSingleThreadExecutor().submit(() -> new GeofenceRefreshWorker(context, parameters).doWork());
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        RunningApp.INSTANCE.waitFor(300, () -> !locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());

        // arriving home is reported to the backend, as Android runs the service that the crossing starts
        double[] home = backend.gatewayLocations.get(backend.gatewayId);
        locations.simulateLocation(at(home[0], home[1]));
        RunningApp.INSTANCE.idle();
        Robolectric.buildService(ReportLocationService.class, started(ReportLocationService.class)).create().startCommand(0, 1);
        RunningApp.INSTANCE.waitFor(300, () -> backend.reports.get("app/gps/location") != null);
        assertEquals(String.valueOf(home[0]), backend.reports.get("app/gps/location").get(0).get("lat"));
        assertEquals("GeofenceReceiver", backend.reports.get("app/gps/location").get(0).get("callerName"));

        // leaving: a fix far from a home that was last seen close is not trusted as it is; a check without the
        // presence condition takes a fix of its own, which is reported
        locations.simulateLocation(at(home[0] + 0.05, home[1]));
        RunningApp.INSTANCE.idle();
        Robolectric.buildService(HighAccuracyNoPresenceCheckLocationService.class, started(HighAccuracyNoPresenceCheckLocationService.class)).create().startCommand(0, 1);
        RunningApp.INSTANCE.waitFor(300, () -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                || !locations.getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());
        locations.simulateLocation(at(home[0] + 0.05, home[1]));
        RunningApp.INSTANCE.waitFor(300, () -> backend.reports.get("app/gps/location").size() == 2);
        assertEquals(String.valueOf(home[0] + 0.05), backend.reports.get("app/gps/location").get(1).get("lat"));
        assertEquals("LocationPresenceLostCondition", backend.reports.get("app/gps/location").get(1).get("callerName"));
    }

    /** The next service started of the class, passing over the others. */
    private Intent started(Class<?> service) {
        Intent started = shadowOf(context).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(service.getName())) {
            started = shadowOf(context).getNextStartedService();
        }
        return started;
    }

    @Test
    public void theFixThatThePageAskedForIsHandedToIt() {
        MainActivity main = MainActivity.getInstance2();
        new AppInfoCommand(context).execute();
        RunningApp.INSTANCE.waitFor(300, () -> GatewayLocations.load(context).size() == 1);
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://getLocation('')");
        RunningApp.INSTANCE.idle();
        Robolectric.buildService(HighAccuracyLocationService.class, started(HighAccuracyLocationService.class)).create().startCommand(0, 1);
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        RunningApp.INSTANCE.waitFor(300, () -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()
                || !locations.getLocationRequests(LocationManager.FUSED_PROVIDER).isEmpty());
        double[] home = backend.gatewayLocations.get(backend.gatewayId);
        locations.simulateLocation(at(home[0], home[1]));
        android.webkit.WebView web = main.findViewById(com.nordelia.viva.R.id.webview);
        RunningApp.INSTANCE.waitFor(300, () -> shadowOf(web).getLastEvaluatedJavascript().contains("current.location"));
        assertEquals(String.format(java.util.Locale.US, "javascript:if (window.sys) window.sys.fromApp('current.location', '{ \"lat\" : %f, \"long\" : %f }')", home[0], home[1]),
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
