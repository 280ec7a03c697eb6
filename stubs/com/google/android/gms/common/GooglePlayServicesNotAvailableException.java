// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) { super(message); }
}
