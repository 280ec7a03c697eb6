/*
 * Handles Firebase push messages and token refreshes. A data message without an "info" entry is a
 * user notification: a receipt is sent when it carries a userNotificationId, and a notification is
 * shown only when alert text is present. A non-empty "info" is parsed as gateway JSON and saved.
 * Its optional silent action can start a log upload ("sendlog") or a high-accuracy location
 * request ("getlocation"). On a new token the global topic is unsubscribed, then the token is
 * stored as a preference and sent to the server.
 */
package com.nordelia.viva.fcm;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordelia.viva.NotificationHelper;
import com.nordelia.viva.R;
import com.nordelia.viva.location.LocationAlertManager;
import com.nordelia.viva.logging.VivaLogUploadService;
import com.nordelia.viva.models.GatewayInfos;
import com.nordelia.viva.models.GatewayLocations;
import com.nordelia.viva.models.SilentAction;

import rest.PushTokenCommand;
import rest.ReceiptCommand;

import logging.Logger2;

import java.util.Map;

import app.util.AppUtils;

public class VivaFcmListenerService extends FirebaseMessagingService {
    private static final String[] globalTopics = {"global"};

    private void saveFcmToken(String str) {
        AppUtils.setStringPref(getApplicationContext(), "FcmToken", str);
        new PushTokenCommand(getApplicationContext()).sendPushToken(str);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Logger2 is initialised here so the logging calls in the message and token callbacks
        // below have an initialised logger.
        Logger2.getInstance().init(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data;
        GatewayInfos obj;
        SilentAction action;
        String userNotificationId;
        String alert;
        super.onMessageReceived(message);
        // Messages without a data payload are ignored entirely, whatever notification part they
        // carry.
        if (message.getData().size() > 0) {
            data = message.getData();
            String info = data.get("info");
            if (info == null || info.isEmpty()) {
                userNotificationId = data.get("userNotificationId");
                if (userNotificationId != null) {
                    // The receipt goes out before the alert check, so messages without alert text
                    // are still acknowledged.
                    new ReceiptCommand(this).sendReceipt(userNotificationId, false);
                }
                alert = data.get("alert");
                if (alert == null || alert.isEmpty()) {
                    if (Logger2.isLoggable(4)) {
                        Logger2.getInstance().info("FCM received without alert text");
                    }
                } else {
                    if (Logger2.isLoggable(4)) {
                        Logger2.getInstance().infoFormat("FCM received with id %s, alert text: %s", new Object[]{userNotificationId, alert});
                    }
                    // The title comes from the notification string resource formatted with the app
                    // name; the sound and id come straight from the payload.
                    new NotificationHelper(getApplicationContext()).showNotification(String.format(getApplicationContext().getResources().getString(R.string.notification), AppUtils.getAppName(getApplicationContext())), alert, data.get("sound"), userNotificationId, 0);
                }
            } else {
                try {
                    obj = new Gson().fromJson(info, GatewayInfos.class);
                    if (Logger2.isLoggable(4)) {
                        Logger2.getInstance().info("FCM received with gateway info");
                    }
                    new GatewayLocations(getApplicationContext(), obj).save();
                    if (obj.hasAction()) {
                        action = obj.getAction();
                        if (action.getCommand().equals("sendlog")) {
                            int value;
                            try {
                                // Non-numeric action data falls back to 0; for example, "abc"
                                // uploads with value 0.
                                value = Integer.parseInt(action.getData());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                value = 0;
                            }
                            VivaLogUploadService.startUpload(getApplicationContext(), value, false);
                        } else if (action.getCommand().equals("getlocation")) {
                            LocationAlertManager.getInstance().startHighAccuracyService(getApplicationContext(), "CloudMessagingService");
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Logger2.log("MyInstanceIDLS", "Refreshed token " + token);
        // The old global topic is dropped before the new token is saved and pushed.
        unsubscribeGlobalTopic();
        saveFcmToken(token);
        super.onNewToken(token);
    }

    private void unsubscribeGlobalTopic() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(globalTopics[0]);
    }
}
