/*
 * Wraps the ids of devices to remove as one list.
 */
package com.nordelia.viva.devices.models

data class RemoveDevicesBody(
    val ids: ArrayList<String>
)
