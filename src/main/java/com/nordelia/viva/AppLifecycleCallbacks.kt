/*
 * Keeps a count of activities that have started but not yet stopped in a companion field shared by
 * every instance. onActivityStarted raises it and onActivityStopped lowers it, so a count above
 * zero means some activity is visible. The count only moves once these callbacks are registered on
 * the Application, and the other callbacks do nothing. isInForeground, both isForeground methods
 * and isExempt all read this same count.
 */
package com.nordelia.viva

import android.app.Activity
import android.app.Application
import android.os.Bundle
import logging.Logger2

class AppLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        activeActivityCount++
        Logger2.getLogger().info("VivaAppLifecycle:: onActivityStarted: $activeActivityCount")
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        activeActivityCount--
        Logger2.getLogger().info("VivaAppLifecycle:: onActivityStopped: $activeActivityCount")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }


    companion object {
        /**
         * Example: A starts (1), then B starts (2), then A stops (1), so the app still counts as
         * in the foreground.
         */
        private var activeActivityCount = 0

        fun getActiveActivityCount(): Int {
            return activeActivityCount
        }

        fun isInForeground(): Boolean {
            // 3 is the debug log level
            if (Logger2.isLoggable(3))
                Logger2.debug("Application in foreground: ${getActiveActivityCount() > 0}")
            return getActiveActivityCount() > 0
        }

        fun isForeground(): Boolean = isInForeground()
    }

    object ForegroundState {
        @JvmStatic
        fun isForeground(): Boolean = isInForeground()
    }
}

object AppLifecycleCallbacksKt {
    /**
     * From Android 12 a foreground service may start only while the app is in the foreground,
     * unless it is exempt from battery optimisation.
     */
    fun isExempt(): Boolean = AppLifecycleCallbacks.isInForeground()
}
