package com.nordelia.viva.ipc

import android.content.Context
import java.util.Date

private const val IPC_PREFS = "IPC_PREFS"
private const val IPC_SESSION_ID = "sessionId"
private const val IPC_SNAPS = "IPC_SNAPS"

private const val RETRIES = 3
private const val BACKOFF = 10 * 60 * 1000 // 10 min
private const val TIMEOUT = 10 * 1000

private const val STATUS_OK = 0
private const val STATUS_TIMEOUT = 2

/**
 * Stores a per-camera deadline 10 minutes from now.
 */
fun Context.registerSnap(cameraId: String) {
    getSharedPreferences(IPC_SNAPS, 0)
            .edit()
            .putLong(cameraId, Date().time + BACKOFF)
            .apply()
}

/**
 * A null or empty id never snaps. An id with no stored deadline reads 0, so it snaps.
 */
fun Context.shouldSnap(cameraId: String?): Boolean {
    if (cameraId.isNullOrEmpty()) {
        return false
    }
    return getSharedPreferences(IPC_SNAPS, 0)
            .getLong(cameraId, 0) < Date().time
}
