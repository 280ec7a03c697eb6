package energy.repository

import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.energy.network.requests.ZigbeeDeviceBody
import com.nordelia.viva.energy.network.responses.EnergyDataAggregatedResponse
import com.nordelia.viva.energy.network.responses.EnergyDataDaily

/** The energy calls (power/v1) on the lambda endpoint; failures throw ApiException. */
class EnergyDataRepository : SafeApiRequest() {

    suspend fun getEnergyData(endpoint: String, body: ZigbeeDeviceBody): EnergyDataAggregatedResponse =
        apiRequest { VivaApi.create(endpoint).getAggregatedEnergyData(body) }

    suspend fun getEnergyDataDailyConsent(endpoint: String): EnergyDataDaily =
        apiRequest { VivaApi.create(endpoint).getEnergyData() }
}
