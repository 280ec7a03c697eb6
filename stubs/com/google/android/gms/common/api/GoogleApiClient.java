// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
// Connecting succeeds when the device has location providers, as the location APIs run on the
// platform's LocationManager here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public boolean isConnected() { return connected; }

    public void connect() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        connected = manager != null && !manager.getAllProviders().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected && callbacks != null) callbacks.onConnected(null);
            if (!connected && failedListener != null) failedListener.onConnectionFailed(new ConnectionResult(1));
        });
    }

    public void disconnect() { connected = false; }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) { this.context = context; }

        public Builder addApi(Object api) { return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { this.callbacks = callbacks; return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { failedListener = listener; return this; }
        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
