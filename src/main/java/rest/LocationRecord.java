/*
 * Holds the last location sent and its sender's simple class name, for the skip check and logging.
 */
package rest;

import android.location.Location;

class LocationRecord {
    public Location location;
    public String callerName;

    LocationRecord(Location location, String callerName) {
        this.location = location;
        this.callerName = callerName;
    }
}
