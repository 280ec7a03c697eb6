// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
// Geofences are watched on the platform's passive location updates: when a location crosses a
// region's edge, the registered PendingIntent is sent with the transition, the regions' ids and
// the location, which GeofencingEvent.fromIntent reads back.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";
    static final String EXTRA_LOCATION = "gms.geofence.location";

    private static final Map<PendingIntent, Watch> WATCHES = new HashMap<>();
    private final Context context;
    private final LocationManager manager;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        removeGeofences(intent);
        Watch watch = new Watch(request.getGeofences(), intent);
        try {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, watch, Looper.getMainLooper());
        } catch (RuntimeException e) {
            return Task.failed(e);
        }
        WATCHES.put(intent, watch);
        return Task.done(null);
    }

    public Task<Void> removeGeofences(PendingIntent intent) {
        Watch watch = WATCHES.remove(intent);
        if (watch != null) manager.removeUpdates(watch);
        return Task.done(null);
    }

    private final class Watch implements LocationListener {
        private final List<Geofence> geofences;
        private final PendingIntent intent;
        private final Map<String, Boolean> inside = new HashMap<>();

        Watch(List<Geofence> geofences, PendingIntent intent) {
            this.geofences = geofences;
            this.intent = intent;
        }

        @Override
        public void onLocationChanged(Location location) {
            ArrayList<String> entered = new ArrayList<>(), exited = new ArrayList<>();
            for (Geofence g : geofences) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude(), distance);
                boolean now = distance[0] <= g.getRadius();
                Boolean before = inside.put(g.getRequestId(), now);
                if (before == null || before != now) (now ? entered : exited).add(g.getRequestId());
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered, location);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited, location);
        }

        private void send(int transition, ArrayList<String> ids, Location location) {
            if (ids.isEmpty()) return;
            Intent fillIn = new Intent().putExtra(EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(EXTRA_IDS, ids).putExtra(EXTRA_LOCATION, location);
            try {
                intent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeGeofences(intent);
            }
        }
    }
}
