/*
 * Collects small helpers: barrier waiting, a battery-optimization check, safe string lookup,
 * preference-backed Context properties and PendingIntent flags chosen by Android version.
 */
@file:JvmName("AppUtilsKt")

package com.nordelia.viva

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.wizard.permissions.BatteryOptimizationUtil
import java.util.concurrent.CyclicBarrier

/**
 * With wait false, the await runs on a new thread, so the caller returns at once while still
 * arriving as one party; any exception from await is printed and dropped.
 */
fun CyclicBarrier.awaitSafe(wait: Boolean = false) {
    if (wait) {
        try {
            await()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } else {
        Thread {
            try {
                await()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}

fun isBatteryOptimizationExempt(context: Context): Boolean {
    val exempt = AppLifecycleCallbacksKt.isExempt()
    val sdk = Build.VERSION.SDK_INT
    val ignoring = if (sdk >= Build.VERSION_CODES.M) {
        BatteryOptimizationUtil.isIgnoringBatteryOptimizations(context)
    } else {
        true
    }

    // Below Android 12 (S) the result is always true. From S on it is true if either check passes,
    // e.g. not exempt but ignoring optimizations gives true.
    return (sdk < Build.VERSION_CODES.S || exempt || ignoring)
}

fun Fragment.getStringSafe(resId: Int): String {
    return if (activity != null && isAdded) getString(resId) else ""
}

fun String.stripNewlines(): String {
    // Removes both real newline characters and the two-character text backslash-n, so "a\\nb"
    // becomes "ab".
    return this.replace("\n", "").replace("\\n", "")
}

val Context.deviceUid2: String
    get() {
        return VivaUtils.getDeviceUid(this)
    }

val Context.customerId: String
    get() {
        return VivaUtils.loadPreference(this, "CustomerId")
    }

val Context.endpointApi: String
    get() {
        return VivaUtils.loadPreference(this, "endpoint.api")
    }

val Context.lambdaEndpointApi: String
    get() {
        return VivaUtils.loadPreference(this, "lambda.endpoint.api")
    }

val Context.token2: String
    get() {
        return VivaUtils.getToken(this)
    }

val pendingIntentFlags: Int
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

/**
 * Renamed for the JVM because the lambdaEndpointApi extension getter already compiles to a static
 * getLambdaEndpointApi(Context).
 */
@JvmName("lambdaEndpointApiOf")
fun getLambdaEndpointApi(context: Context): String = context.lambdaEndpointApi

object HttpRequest {
    @JvmStatic
    fun getLambdaEndpointApi(context: Context): String = context.lambdaEndpointApi
}
