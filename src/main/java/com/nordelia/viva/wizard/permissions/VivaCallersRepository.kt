package com.nordelia.viva.wizard.permissions

import app.api.CustomerInfoApiRequest
import app.api.VivaApi
import com.nordelia.viva.network.models.Core
import retrofit2.Response

/** The alarm callers' numbers from the customer info. */
class VivaCallersRepository : CustomerInfoApiRequest<TwilioInfo>() {
    override suspend fun base(api: VivaApi, deviceUid: String): Response<TwilioInfo> = api.getTwilioInfo(deviceUid)

    override suspend fun core(api: VivaApi): Response<Core<TwilioInfo>> = api.getCoreTwilioInfo()
}
