/*
 * Wraps a single nullable response string, so callers must handle null.
 */
package com.nordelia.viva.devices.models

data class RemoveDevicesResponse(
    val response: String?
)
