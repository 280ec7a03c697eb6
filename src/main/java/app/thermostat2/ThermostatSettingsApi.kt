/*
 * Sends thermostat zone temperature settings to the backend through VivaApi. They go either as
 * separate field values tagged with this device's id, or as one prebuilt body for the VPN-less
 * call.
 */
package app.thermostat2

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.thermostat.network.SetThermostatZoneSettingsResponse
import com.nordelia.viva.thermostat.network.TempSettingsVPNLessBody

class ThermostatSettingsApi : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun setTargetTemperature(
        apiKey: String?,
        thermostatId: String?,
        startDate: String?,
        endDate: String?,
        mode: String?,
        temperature: String?,
        timesOfDay: String?,
        repeatTime: String?,
        attrId: String?
    ): SetThermostatZoneSettingsResponse {

        // The block creates a client for the given apiKey and reads the device id through
        // MainActivity, so MainActivity must exist. All nine arguments pass to
        // setThermostatZoneSettings unchanged, nulls included.
        return apiRequest {
            val api = VivaApi.create(apiKey)
            val deviceId = VivaUtils.getDeviceUid(MainActivity.getInstance())
            api.setThermostatZoneSettings(
                deviceId,
                thermostatId,
                startDate,
                endDate,
                mode,
                temperature,
                timesOfDay,
                repeatTime,
                attrId
            )
        }
    }

    /**
     * Unlike setTargetTemperature, no device id is added; the body goes to the VPN-less call
     * unchanged, even when null.
     */
    @Throws(ApiException::class)
    suspend fun setTargetTemperatureVpnLess(
        apiKey: String?,
        body: TempSettingsVPNLessBody?
    ): SetThermostatZoneSettingsResponse {
        return apiRequest {
            val api = VivaApi.create(apiKey)
            api.setThermostatZoneSettingsVpnless(body)
        }
    }
}
