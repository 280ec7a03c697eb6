/*
 * Declares device and screen actions, each with an empty default body. An implementer overrides
 * only the actions it handles, and any call it does not override does nothing.
 */
package com.nordelia.viva

import com.nordelia.viva.security.AlarmMode

interface DeviceActions {
    fun lockDevice(lockId: String) {}
    fun setLockState(lockId: String, status: Boolean) {}
    fun setFanMode(selectedFanMode: String){}
    fun onClose(){}
    fun onStart2(){}
    fun onStop(){}
    fun selectClimateMode(selectedClimateMode: String){}
    fun selectFanMode(selectedFanMode: String){}
    fun setSwingMode(selectedSwingMode: String){}
    fun onRefresh(){}
    fun setColorAndName(color: List<Int>, deviceId: String, name: String){}
    fun setDeviceLevel(deviceId: String, level: String){}
    fun onConnect(){}
    fun onDisconnect(){}
    fun setEnabled2(enabled: Boolean){}
    fun onPause2(){}
    fun setAuthType(type: AlarmMode){}
    fun onRetry(){}
    fun openRulesEngine(){}
}
