// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
