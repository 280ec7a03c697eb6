/*
 * Turns activity start and stop calls into one app-level signal. onStart runs when the first
 * instance starts. onStop runs once no instance has been active for the inactivity timeout.
 * activityStarted and activityStopped update a shared set under the object's lock. A daemon timer
 * runs the delayed idle check, and a later start cancels it.
 */
package app.util;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityTracker {

    /**
     * Static, so this one value in milliseconds applies to every tracker.
     */
    private static volatile int inactivityTimeout = 10_000;

    /**
     * Keyed by class name and identity hash, so each live instance of an activity class counts
     * separately, and stopping one removes only its own entry.
     */
    private final Set<String> activeClasses = new HashSet<>(3);
    /**
     * A daemon thread, so a pending shutdown does not keep the process alive.
     */
    private final Timer timer = new Timer("activityTracker", true);
    private final Runnable onStart;
    private final Runnable onStop;

    private boolean started;
    private TimerTask pendingShutdown;

    public ActivityTracker(Runnable onStart, Runnable onStop) {
        this.onStart = onStart;
        this.onStop = onStop;
    }

    private static String key(Activity activity) {
        return activity.getClass().getName() + "@" + System.identityHashCode(activity);
    }

    /**
     * Re-checks under the lock, so onStop runs only while still started and with no active
     * instance.
     */
    private synchronized void checkIdle() {
        if (started && activeClasses.isEmpty()) {
            started = false;
            onStop.run();
        }
    }

    public synchronized void useLongTimeout() {
        // 10 * 60 * 1000 = 600,000 ms, ten minutes; the delay is read only when a shutdown is
        // scheduled, so tasks already queued keep their old delay.
        inactivityTimeout = 10 * 60 * 1000;
    }

    public synchronized void useShortTimeout() {
        inactivityTimeout = 10 * 1000;
    }

    public synchronized void activityStarted(Activity activity) {
        if (pendingShutdown != null) {
            pendingShutdown.cancel();
            // purge removes the cancelled task from the timer queue.
            timer.purge();
            pendingShutdown = null;
        }

        activeClasses.add(key(activity));

        if (!started) {
            started = true;
            onStart.run();
        }
    }

    public synchronized void activityStopped(Activity activity) {
        activeClasses.remove(key(activity));

        // Only a stop that leaves the set empty schedules the check.
        if (activeClasses.isEmpty()) {
            pendingShutdown = new TimerTask() {
                @Override
                public void run() {
                    try {
                        checkIdle();
                        Thread.sleep(1_000);
                    } catch (Exception ex) {
                        Log.w("ActivityTracker", "error while shutting down", ex);
                    }
                }
            };
            timer.schedule(pendingShutdown, inactivityTimeout);
        }
    }
}
