/*
 * Creates the app's notification channels, and builds and posts its notifications through the
 * system NotificationManager. The constructor sets up the channels on API 26 and up. Warnings and
 * prompts use fixed ids 1 to 6, so each replaces its own earlier copy and has a matching cancel
 * method. showNotification with id 0 stacks posts under random ids instead. The location and Wi-Fi
 * prompts post only when AppUtils returns a non-empty app token, and every tap target is a
 * PendingIntent with a random request code.
 */
package com.nordelia.viva;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import logging.Logger2;
import app.util.AppUtils;

public class NotificationHelper {
    /**
     * Each fixed id is shared by one show or send method and its cancel or clear counterpart, so
     * they must stay paired.
     */
    private static int locationNotificationId = 1;
    private static int locationPermissionNotificationId = 2;
    private static int wifiNotificationId = 3;
    private static int tokenNotificationId = 4;
    private static int disarmWarningNotificationId = 5;
    private static int armWarningNotificationId = 6;

    /**
     * Package-visible so ForegroundService can post its notification under this id through
     * startForeground.
     */
    static int foregroundNotificationId = 7;

    private Context context;
    private NotificationManager notificationManager;

    /**
     * Channels are set up on every construction, so each new helper on API 26+ runs the
     * delete-and-recreate cycle in createNotificationChannels.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Runs before creation, so "alarm_channel_new" is deleted, unless an alarm notification is
            // showing, and then created again just below. "alarm_channel" is never recreated and stays removed.
            deleteOldChannels();
            List<NotificationChannel> channels = new ArrayList<>();
            String name = context.getResources().getString(R.string.notification_channel_default_name);
            String description = context.getResources().getString(R.string.notification_channel_default_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // These channel ids must match the strings the builders below pass: "default_channel",
            // "alarm_channel_new" and "service_channel".
            NotificationChannel defaultChannel = new NotificationChannel("default_channel", name, importance);
            defaultChannel.setDescription(description);
            channels.add(defaultChannel);

            // Create a visually intrusive channel with custom ringtone and vibration pattern defined below
            name = context.getResources().getString(R.string.notification_channel_alarm_name);
            description = context.getResources().getString(R.string.notification_channel_alarm_description);
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel alarmChannel = new NotificationChannel("alarm_channel_new", name, importance);
            alarmChannel.setDescription(description);
            AudioAttributes audioAtts = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            alarmChannel.setSound(AppUtils.getResourceUri(context, R.raw.alarm1), audioAtts);
            // The nine 500 ms values alternate delay and vibration, starting with a delay, for
            // four buzzes over 4.5 seconds.
            alarmChannel.setVibrationPattern(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
            alarmChannel.setLightColor(Color.RED);
            channels.add(alarmChannel);

            // Create a service channel
            name = context.getResources().getString(R.string.notification_channel_service_name);
            description = context.getResources().getString(R.string.notification_channel_service_description);
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel serviceChannel = new NotificationChannel("service_channel", name, importance);
            serviceChannel.setDescription(description);
            // Keeps the foreground service notification quiet: no vibration, light or badge, and
            // hidden on the lock screen.
            serviceChannel.enableVibration(false);
            serviceChannel.enableLights(false);
            serviceChannel.setShowBadge(false);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channels.add(serviceChannel);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannels(channels);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void deleteOldChannels() {
        // Delete existing alarm channels if present
        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel("alarm_channel");
            if (!hasActiveAlarmNotification()) {
                notificationManager.deleteNotificationChannel("alarm_channel_new");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean hasActiveAlarmNotification() {
        // getActiveNotifications lists this app's currently posted notifications, so any one on
        // the alarm channel counts.
        for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
            if ("alarm_channel_new".equals(sbn.getNotification().getChannelId())) return true;
        }
        return false;
    }

    public void clearUnableToArmAlarmWarning() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("VivaNotification::clearUnableToArmAlarmWarning");
        // Cancels the same fixed id that sendUnableToArmAlarmWarning posts under, so only that
        // warning is removed.
        notificationManager.cancel(armWarningNotificationId);
    }

    public void clearUnableToDisarmAlarmWarning() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("VivaNotification::clearUnableToDisarmAlarmWarning");
        notificationManager.cancel(disarmWarningNotificationId);
    }

    /**
     * Only builds the notification; posting happens in
     * ForegroundService.startForegroundNotification. A tap opens MainActivity with the
     * "foregroundNotification" extra, and a null description leaves out the expanded text.
     */
    public Notification buildForegroundNotification(String title, String description) {
        Intent resultIntent = new Intent(this.context, MainActivity.class);
        resultIntent.putExtra("foregroundNotification", true);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context.getApplicationContext(), NotificationHelper.randomNotificationId(), resultIntent, AppUtilsKt.getPendingIntentFlags());
        Notification.Builder builder = new Notification.Builder(this.context)
            .setOngoing(true)
            .setSmallIcon(R.mipmap.ic_notification)
            .setContentTitle(title)
            .setVibrate(null)
            .setContentIntent(resultPendingIntent);
        if (description != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(description));
        }
        // Channels exist only from API 26, so older versions get neither a channel id nor the
        // secret visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("service_channel");
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        return builder.build();
    }

    /**
     * importance chooses the alerting. "alarm" uses the custom sound, pattern, red light and alarm
     * channel. "warning" and "default" set system defaults on the default channel. null or any
     * other value adds nothing. An id of 0 posts under a random id so repeated calls stack; any
     * other id replaces the notification already under it.
     */
    public void showNotification(String title, String text, String importance, String userNotificationId, int foregroundNotificationId) {
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this.context, MainActivity.class);
        // Without an id no extra is added, so MainActivity receives the plain intent.
        if (userNotificationId != null)
            resultIntent.putExtra("userNotificationId", userNotificationId);
        // SINGLE_TOP delivers the intent to an existing MainActivity at the top of the stack
        // instead of starting another one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request codes are part of PendingIntent identity, so a random one keeps this tap intent
        // distinct from those of other notifications.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, randomNotificationId(),
                resultIntent, AppUtilsKt.getPendingIntentFlags());

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default_channel")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(1)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(resultPendingIntent);

        boolean vibrate = false;
        if (importance != null) {
            switch (importance) {
                case "alarm":
                    mBuilder.setSound(AppUtils.getResourceUri(context, R.raw.alarm1));
                    mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
                    mBuilder.setLights(Color.RED, 500, 500);
                    mBuilder.setChannelId("alarm_channel_new");
                    vibrate = true;
                    break;
                case "warning":
                    mBuilder.setDefaults(7);
                    vibrate = true;
                    break;
                case "default":
                    mBuilder.setDefaults(1);
                    break;
            }
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(mBuilder);
        style.bigText(text);

        Notification notification = style.build();
        // Alarm and warning posts are also ongoing and show lights; every post gets AUTO_CANCEL,
        // so tapping it removes it.
        if (vibrate) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        // Example: sendUnableToArmAlarmWarning passes 6, so a second warning replaces the first
        // and clearUnableToArmAlarmWarning cancels it, while passing 0 draws a fresh random id
        // each time.
        if(foregroundNotificationId == 0)
        {
            this.notificationManager.notify(randomNotificationId(), notification);
        } else {
            this.notificationManager.notify(foregroundNotificationId, notification);
        }
    }

    /**
     * Posts only while an app token is stored. A missing or empty token shows nothing. Tapping the
     * body opens location settings; the action button opens the app's settings, where the permission is
     * granted (NotificationAppLocationWarningReceiver).
     */
    public void showLocationPermissionNotification() {
        String token = AppUtils.getAppToken(this.context);
        if (token != null && !token.isEmpty()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, randomNotificationId(),
                    intent, AppUtilsKt.getPendingIntentFlags());

            String notificationTitle = String.format(context.getResources().getString(R.string.location_permission_title), AppUtils.getAppName(context));
            String notificationBody = context.getResources().getString(R.string.location_permission_message);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "default_channel")
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setPriority(1)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pendingIntent)
                            .addAction(R.mipmap.location_white, context.getResources().getString(R.string.location_permission_button_text),
                                    PendingIntent.getBroadcast(this.context, randomNotificationId(), new Intent(this.context, NotificationAppLocationWarningReceiver.class), AppUtilsKt.getPendingIntentFlags()))
                            .setVisibility(0);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(notificationBody);

            Notification notification = style.build();
            // AUTO_CANCEL lets a tap dismiss it, while ONGOING stops it being swiped away;
            // reposting under the fixed id replaces any earlier copy.
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

            notificationManager.notify(locationPermissionNotificationId, notification);
        }
    }

    /**
     * Posts only with a non-empty app token, and the body and the action button open location
     * source settings through the same PendingIntent.
     */
    public void showLocationNotification() {
        String token = AppUtils.getAppToken(this.context);
        if (token != null && !token.isEmpty()) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, randomNotificationId(),
                    intent, AppUtilsKt.getPendingIntentFlags());

            String notificationTitle = String.format(context.getResources().getString(R.string.location_notification_title), AppUtils.getAppName(context));
            String notificationBody = context.getResources().getString(R.string.location_notification_message);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "default_channel")
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setPriority(1)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pendingIntent)
                            .addAction(R.mipmap.location_white, context.getResources().getString(R.string.location_notification_button_text), pendingIntent)
                            .setVisibility(0);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(notificationBody);

            Notification notification = style.build();
            // Only ONGOING is set, without AUTO_CANCEL, so a tap leaves it in place and only
            // cancelLocationNotification removes it.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            notificationManager.notify(locationNotificationId, notification);
        }
    }

    /**
     * Unlike the location and Wi-Fi prompts, this posts without checking the token. It always uses
     * the token id, and setOnlyAlertOnce keeps a repost from alerting again while it is still
     * showing.
     */
    void sendNoTokenLogoutWarning() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("VivaNotification::sendNoTokenLogoutWarning");
        String title = context.getResources().getString(R.string.missing_token_notification_title);
        String text = String.format(context.getResources().getString(R.string.missing_token_notification_message), AppUtils.getAppName(context));

        Intent resultIntent = new Intent(this.context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.context, randomNotificationId(),
                resultIntent, AppUtilsKt.getPendingIntentFlags());

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default_channel")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setPriority(1)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(resultPendingIntent)
                        .setOnlyAlertOnce(true);

        mBuilder.setDefaults(7);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(mBuilder);
        style.bigText(text);

        Notification notification = style.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        this.notificationManager.notify(tokenNotificationId, notification);
    }

    public void sendUnableToArmAlarmWarning() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("VivaNotification::sendUnableToArmAlarmWarning");
        String title = context.getResources().getString(R.string.alarm_not_on_title);
        String text = String.format(context.getResources().getString(R.string.alarm_not_on_body), AppUtils.getAppName(context));
        // Goes through showNotification as a "warning", so it gets those alert settings and the
        // ongoing, auto-cancel and lights flags, under fixed id 6.
        showNotification(title, text, "warning", "", NotificationHelper.armWarningNotificationId);
    }

    public void sendUnableToDisarmAlarmWarning() {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().log("VivaNotification::sendUnableToDisarmAlarmWarning");
        String title = context.getResources().getString(R.string.alarm_still_on_title);
        String text = String.format(context.getResources().getString(R.string.alarm_still_on), AppUtils.getAppName(context));

        // Same path as the arm warning but under fixed id 5, which clearUnableToDisarmAlarmWarning
        // cancels.
        showNotification(title, text, "warning", "", NotificationHelper.disarmWarningNotificationId);
    }

    /**
     * Token-gated like the location prompts; the body and the action open Wi-Fi settings, and the
     * post uses fixed id 3 with auto-cancel and ongoing flags.
     */
    public void showWifiOffNotification() {
        String token = AppUtils.getAppToken(this.context);
        if (token != null && !token.isEmpty()) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, randomNotificationId(),
                    intent, AppUtilsKt.getPendingIntentFlags());

            String notificationTitle = context.getResources().getString(R.string.wifi_off_title);
            String notificationBody = String.format(context.getResources().getString(R.string.wifi_off_message), AppUtils.getAppName(context));

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "default_channel")
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setPriority(1)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentIntent(pendingIntent)
                            .addAction(R.mipmap.wifi_white, context.getResources().getString(R.string.wifi_off_button_text), pendingIntent)
                            .setVisibility(0);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
            style.bigText(notificationBody);

            Notification notification = style.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;

            notificationManager.notify(wifiNotificationId, notification);
        }
    }

    /**
     * Returns a value from 0 to 9,999,999 from a new Random on each call, used both as a
     * notification id and as a PendingIntent request code.
     */
    private static int randomNotificationId() {
        return new Random().nextInt(10000000);
    }

    /**
     * Each cancel method removes only the notification under its fixed id; cancelling one that is
     * not showing has no effect.
     */
    void cancelLocationPermissionNotification() {
        notificationManager.cancel(locationPermissionNotificationId);
    }

    public void cancelLocationNotification() {
        notificationManager.cancel(locationNotificationId);
    }

    void cancelTokenNotification() {
        notificationManager.cancel(tokenNotificationId);
    }

    public void cancelWifiNotification() {
        notificationManager.cancel(wifiNotificationId);
    }
}
