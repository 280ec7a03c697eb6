/*
 * Request body carrying a single Zigbee node address.
 */
package com.nordelia.viva.energy.network.requests

class ZigbeeDeviceBody(
  val nodeAddress: String
)
