// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
// Reads back what GeofencingClient put in the intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
        location = intent.getParcelableExtra(GeofencingClient.EXTRA_LOCATION);
        ArrayList<String> ids = intent.getStringArrayListExtra(GeofencingClient.EXTRA_IDS);
        if (ids != null) {
            for (String id : ids) geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !intent.hasExtra(GeofencingClient.EXTRA_TRANSITION) ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() { return transition < 0; }
    public int getErrorCode() { return hasError() ? 1000 : 0; }
    public int getGeofenceTransition() { return transition; }
    public List<Geofence> getTriggeringGeofences() { return geofences; }
    public Location getTriggeringLocation() { return location; }
}
