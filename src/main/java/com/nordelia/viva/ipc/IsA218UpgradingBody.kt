/*
 * Holds one immutable device id string and no other state.
 */
package com.nordelia.viva.ipc

class IsA218UpgradingBody constructor(val deviceId: String)
