/*
 * Sends the device's GPS position to app/gps/location but skips a send that nearly repeats the
 * last one sent by any instance. When an error reaches it, it may warn the user that automatic
 * arming or disarming could not happen. sendLocationIfChanged compares against the static
 * lastLocation, records the new location, keeps latitude and longitude for onError, fills params
 * and executes. The command listens to itself, so RestCommand's error delivery lands in onError
 * here.
 */
package rest;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.models.GatewayLocation;
import com.nordelia.viva.models.GatewayLocations;
import app.util.AppUtils;
import logging.Logger2;

public class GpsLocationCommand extends RestCommand implements Callback<Void> {
    Double latitude;
    Double longitude;
    /**
     * Static, so the skip check spans every instance in the process; it changes only when a
     * location is actually sent.
     */
    private static LocationRecord lastLocation;

    public GpsLocationCommand(final Context context) {
        super(context, Void.class);
        this.addListener(this);
        this.command = "app/gps/location";
        this.method = Request.Method.POST;
        // Priority and a retry count of 2 replace RestCommand's defaults of NORMAL and 1.
        this.setPriority(Request.Priority.HIGH);
        this.setRetryCount(2);
    }

    /**
     * latitude and longitude must be non-null, since they are unboxed into the Location and
     * formatted with toString.
     */
    public void sendLocationIfChanged(Double latitude, Double longitude, int accuracy, Class<?> callerClass, String callerName) {
        boolean skip = false;
        Location loc = new Location("current");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setTime(System.currentTimeMillis());
        loc.setAccuracy(accuracy);

        if (lastLocation != null) {
            long timeDiff = System.currentTimeMillis() - lastLocation.location.getTime();
            int accuracyDiff = Math.abs(accuracy - (int) lastLocation.location.getAccuracy());
            float distanceDiff = loc.distanceTo(lastLocation.location);

            // All three conditions must hold to skip. For example, if the last send was 1500 ms
            // ago with accuracy 10, and the new fix has accuracy 10 and is 0.4 m away, it is
            // skipped. The same fix at 2100 ms, or with accuracy 11, is sent. The last accuracy is
            // truncated to an int before the comparison.
            skip = timeDiff < 2000 && accuracyDiff < 1 && distanceDiff < 1;

            if (Logger2.isLoggable(Log.INFO)) {
                Logger2.getInstance().logFormatted("GpsLocationRest: Last sent location - class: %s, time: %d, latitude: %f, longitude: %f accuracy: %fm",
                        lastLocation.callerName, lastLocation.location.getTime(), lastLocation.location.getLatitude(),
                        lastLocation.location.getLongitude(), lastLocation.location.getAccuracy());
                Logger2.getInstance().logFormatted("GpsLocationRest: Current location - class: %s, time: %d, latitude: %f, longitude: %f accuracy: %fm",
                        callerClass.getSimpleName(), loc.getTime(), loc.getLatitude(), loc.getLongitude(),
                        loc.getAccuracy());
                Logger2.getInstance().logFormatted("GpsLocationRest: Location diff - time: %dms, accuracy: %dm, distance: %fm",
                        timeDiff, accuracyDiff, distanceDiff);
                Logger2.getInstance().logFormatted("GpsLocationRest: Skip send current location based on last sent location? %s", skip);
                Logger2.getInstance().logFormatted("GpsLocationRest: Original caller was %s", callerName);
            }

            if (skip) {
                return;
            }
        } else {
            // Logged at any log level, unlike the comparison details above.
            Logger2.getInstance().log("GpsLocationRest: No last sent location existed, continuing");
        }

        // Stores the caller's simple class name, while the callerName argument is what goes to the
        // server.
        lastLocation = new LocationRecord(loc, callerClass.getSimpleName());

        // Kept on the instance because onError has no other access to the position that failed to
        // send.
        this.latitude = latitude;
        this.longitude = longitude;

        String deviceId = AppUtils.getDeviceId(getContext());
        this.params.put("device_uid", deviceId);
        this.params.put("lat", latitude.toString());
        this.params.put("lng", longitude.toString());
        this.params.put("horizontalAccuracy", Integer.toString(accuracy));
        // Taken from a new clock read, so it can differ slightly from the Location's time.
        this.params.put("locationSendTime", Long.toString(System.currentTimeMillis()));
        this.params.put("callerName", callerName);
        execute();
    }

    @Override
    public void onError(VolleyError error) {
        boolean enableErrorNotifSent = AppUtils.hasPref(getContext(), "Alarm Enabled Warning Sent Gateway ID");
        boolean disableErrorNotifSent = AppUtils.hasPref(getContext(), "Alarm Disabled Warning Sent Gateway ID");

        GatewayLocations gatewayLocations = null;

        // Gateway locations are loaded only while at least one of the two warnings is still
        // unsent; an empty set is treated like none, so neither loop runs.
        if (!enableErrorNotifSent || !disableErrorNotifSent) {
            gatewayLocations = GatewayLocations.load(getContext());
            if (gatewayLocations.size() == 0) {
                Logger2.getInstance().log("GpsLocationRest::onError, no gateways found");
                gatewayLocations = null;
            }
        }

        // Once this preference exists, this code never sends the warning again; the break limits
        // it to the first matching gateway, whose id is stored.
        if (!enableErrorNotifSent && gatewayLocations != null) {
            for (GatewayLocation gatewayLocation : gatewayLocations.values()) {
                if (gatewayLocation.isInsideInnerHomeBoundary(latitude, longitude) && gatewayLocation.isAlarmOnAutoOffEnabled()) {
                    Logger2.getInstance().log("Unable to disable the alarm automatically due to errors when trying to connect to the server");
                    new NotificationHelper(getContext()).sendUnableToDisarmAlarmWarning();
                    AppUtils.setStringPref(getContext(), "Alarm Enabled Warning Sent Gateway ID", gatewayLocation.getId());
                    break;
                }
            }
        }

        if (!disableErrorNotifSent && gatewayLocations != null) {
            for (GatewayLocation gatewayLocation : gatewayLocations.values()) {
                if (gatewayLocation.isOutsideInnerHomeBoundary(latitude, longitude) && gatewayLocation.isAlarmOffAutoOnEnabled()) {
                    // This warning also needs no other user to be present at the gateway; a
                    // gateway failing that check is passed over and the loop moves on.
                    if (!gatewayLocation.isAnyOtherUserPresence()) {
                        Logger2.getInstance().log("Unable to enable the alarm automatically due to errors when trying to connect to the server");
                        new NotificationHelper(getContext()).sendUnableToArmAlarmWarning();
                        AppUtils.setStringPref(getContext(), "Alarm Disabled Warning Sent Gateway ID", gatewayLocation.getId());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(Void aVoid) {

    }
}
