// Stand-in for Firebase Cloud Messaging's service (Firebase is not served here; a push service is
// not rebuilt): a plain Service whose callbacks the app overrides; a message or a new token is
// handed to it directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
