package com.nordelia.viva.auth.network

import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.auth.network.requests.ForgotPasswordBody
import com.nordelia.viva.auth.network.responses.ForgotPasswordResponse

/** Sends a temporary password (auth/v1/Forgot); the answer says whether it went by e-mail. */
class ResendSmsApi : SafeApiRequest() {
    suspend fun resendSms(email: String): ForgotPasswordResponse = apiRequest {
        VivaApi.create(AppUtils.getPref(MainActivity.getInstance2(), "lambda.endpoint.api")).forgotPassword(ForgotPasswordBody(email, "viva"))
    }
}
