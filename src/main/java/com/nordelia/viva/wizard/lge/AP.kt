/*
 * Holds one Wi-Fi network's name, signal strength and security as strings, plus a password
 * assigned after construction.
 */
package com.nordelia.viva.wizard.lge

import java.io.Serializable

/**
 * Access Point - Wi-fi network
 */
data class AP(var ssid:String, val rssi:String, var security:String) : Serializable {

    companion object {
        val emptyInstance get() = AP("", "", "")
    }

    lateinit var password:String
}
