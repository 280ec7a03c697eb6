/*
 * Schedules, cancels and handles exact wall-clock alarms that broadcast to a given receiver class.
 * A repeating alarm works by each firing scheduling the next one. scheduleAlarm stores the
 * interval and type as extras and keys the PendingIntent by the type value. cancelAlarm rebuilds
 * an intent with the same target and key to find it. onReceive reads the extras back and
 * reschedules when the type is repeating.
 */
package com.nordelia.viva;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import logging.Logger2;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The numeric value is both the PendingIntent request code and the "alarm type" extra, so a
     * single and a repeating alarm aimed at the same class are separate PendingIntents that can be
     * scheduled and cancelled independently.
     */
    public enum AlarmType {
        SINGLE(1),
        REPEATING(2);

        int mType = 0;

        AlarmType(int type) {
            mType = type;
        }

        int getValue() {
            return mType;
        }
    };

    /**
     * Rebuilds the target intent without extras, which still matches the scheduled one because
     * extras are not part of PendingIntent matching. Below API S, FLAG_NO_CREATE yields null when
     * nothing matches, and the method then does nothing.
     */
    public static void cancelAlarm(Context context, Class<?> cls, AlarmType alarmType) {
        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getBroadcast(context, alarmType.getValue(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, alarmType.getValue(), intent, PendingIntent.FLAG_NO_CREATE);
        }

        if (pendingIntent != null) {
            if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("%s Viva alarm for %s",
                    alarmType == AlarmType.SINGLE ? "cancelSingle " : "cancelRepeating ", cls.getSimpleName());

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static void logAlarmStart(AlarmType alarmType, String cmdName, Class<?> cls, long time) {
        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("%s Viva alarm started for %s with interval %d ms",
                alarmType == AlarmType.SINGLE ? "startSingle" : "startRepeating",
                cls.getSimpleName(), time);
    }

    public static void scheduleAlarm(Context context, Class<?> cls, AlarmType alarmType, long time) {
        Intent intent = new Intent(context, cls)
                .putExtra("alarm interval", time)
                .putExtra("alarm type", alarmType.getValue());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmType.getValue(), intent, AppUtilsKt.getPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Wall-clock trigger: an interval of 60000 fires one minute after this call, and
        // RTC_WAKEUP wakes the device for it.
        long triggerAt = System.currentTimeMillis() + time;

        // From API 23 the idle-exempt variant lets the alarm fire while the device is idle; older
        // versions use plain setExact.
        if (Build.VERSION.SDK_INT > 22) {
            if (Logger2.isLoggable(Log.INFO)) logAlarmStart(alarmType, "setExactAndAllowWhileIdle", cls, time);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            if (Logger2.isLoggable(Log.INFO)) logAlarmStart(alarmType, "setExact", cls, time);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing interval reads as -1 and a missing type as SINGLE, and either one prevents the
        // reschedule below.
        long time = intent.getLongExtra("alarm interval", -1);
        int type = intent.getIntExtra("alarm type", AlarmType.SINGLE.getValue());

        if (Logger2.isLoggable(Log.INFO)) Logger2.getInstance().logFormat("%s Viva alarm triggered for %s with interval %d ms",
                type == AlarmType.SINGLE.getValue() ? "Single" : "Repeating", this.getClass().getSimpleName(), time);

        // Repeating alarms reschedule themselves
        if (type == AlarmType.REPEATING.getValue() && time >= 0) {
            // Uses the runtime class so a subclass receiver keeps its own chain going; each firing
            // sets only the next one-shot alarm with the same interval.
            scheduleAlarm(context, this.getClass(), AlarmType.REPEATING, time);
        }
    }

    public void attachContext(Context context) {
        Logger2.getInstance().attach(context);
    }
}
