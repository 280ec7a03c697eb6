/*
 * Holds one device's key and string value, with optional timestamp and node address, parcelable
 * for passing through Bundles.
 */
package com.nordelia.viva.control.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ControlState(
        val deviceId: String,
        val key: String,
        var value: String,
        var lastTimestamp: Long?,
        var nodeAddress: String?
) : Parcelable
