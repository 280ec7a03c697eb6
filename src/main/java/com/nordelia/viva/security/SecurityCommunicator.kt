/*
 * Static entry points that forward alarm and lock requests to a WebViewController, which is also
 * imported under the alias WebViewFragment, and log each call under the securityCommunicator tag.
 * Most methods take the controller as a parameter and assert it with !!, so passing null throws a
 * NullPointerException. getAlarmStatus instead looks up the controller singleton. The nested enums
 * pair each report kind, alarm mode and lock action with a fixed string, read through getType or
 * getCommand.
 */
package com.nordelia.viva.security

import android.util.Log
import android.webkit.ValueCallback

import app.web.bridge.WebViewController
import app.web.bridge.WebViewController as WebViewFragment

import com.nordelia.viva.MainActivity
import com.nordelia.viva.Typed

class SecurityCommunicator {
    /**
     * Report kinds exposed through the Typed interface, e.g. LOCK.getType() returns "lockReport".
     */
    enum class ReportType(private val type: String) : Typed {
        DOOR_SENSOR("doorSensorReport"),
        LOCK("lockReport");

        override fun getType() = type
    }

    enum class AlarmCommand(private val command: String) {
        ARMED("main.alarmOn"),
        PARTIALLY_ARMED("main.alarmPartial"),
        DISARMED("main.alarmOff"),
        FORCE_DISARMED("main.alarmOff.forced");

        fun getCommand() = command
    }

    enum class LockCommand(private val command: String) {
        LOCKED("main.lock"),
        UNLOCKED("main.unlock"),
        OPEN_DOOR("main.openDoor");

        fun getCommand() = command
    }

    companion object {
        private const val TAG: String = "securityCommunicator"

        @JvmStatic
        fun isAlarmInstalled(webViewFragment: WebViewFragment?, callback: ValueCallback<String?>) {
            callback.let {
                webViewFragment!!.isAlarmInstalled(it)
            }


            Log.d(TAG, "Is alarm installed Called")

        }

        fun getAlarmStatus(callback: ValueCallback<String?>) {
            callback.let {
                val controller = WebViewController.getInstance()
                // Without a controller the request is dropped, the callback is never invoked, and
                // only the log line is written.
                if (controller != null) {
                    controller.getAlarmStatus(callback)
                }

                Log.d(TAG, "Get Alarm Status")
            }
        }

        @JvmStatic
        fun getLocks(webViewFragment: WebViewFragment?, callback: ValueCallback<String?>) {
            callback.let {
                webViewFragment!!.getLocks(callback)
                Log.d(TAG, "Get locks")
            }
        }

        @JvmStatic
        fun reportReceived(type: Typed) {
            // Reports are passed straight to the main activity singleton as permission results.
            MainActivity.getInstance().onPermissionResultReceived(type)

            Log.d(TAG, "Report received of type " + type)
        }

        @JvmStatic
        fun setAlarmStatus(webViewFragment: WebViewFragment?, status: AlarmCommand, message: ValueCallback<String?>?) {
            // message may be null and is passed to sendSecurityCommand as it is.
            message.let {
                webViewFragment!!.sendSecurityCommand(status, it)
                Log.d(TAG, "AlarmON clicked")
            }
        }

        fun getTag() = TAG

        @JvmStatic
        fun lockDoor(fragment: WebViewFragment?, lockId: String) {
            fragment!!.sendLockCommand(lockId)

            Log.d(TAG, "Change status on lock to LOCK")
        }

        @JvmStatic
        fun setLockStatus(fragment: WebViewFragment?, lockId: String, isLocked: Boolean) {
            fragment!!.sendUnlockCommand(lockId, isLocked)

            Log.d(TAG, "Change status on lock to UNLOCK")
        }
    }
}
