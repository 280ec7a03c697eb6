package app.auth

import android.content.Context
import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.auth.network.requests.AuthenticateBody
import com.nordelia.viva.auth.network.requests.AuthenticateResendBody
import com.nordelia.viva.auth.network.requests.LoginBody
import com.nordelia.viva.auth.network.responses.ResendResponse
import com.nordelia.viva.login.models.LoginAuthenticateResponse
import com.nordelia.viva.login.models.LoginResponse

/** The sign-in calls (auth/v1) on the lambda endpoint; failures throw ApiException. */
class AuthApi : SafeApiRequest() {
    private fun api(context: Context) = VivaApi.create(AppUtils.getPref(context, "lambda.endpoint.api"))

    suspend fun login(
        uid: String, lang: String, osVersion: String, platform: String, locale: String, model: String,
        version: String, serial: String?, body: LoginBody
    ): LoginResponse = apiRequest {
        api(MainActivity.getInstance2()).login(uid, lang, osVersion, platform, locale, model, version, serial ?: "", body)
    }

    suspend fun authenticate(serial: String?, body: AuthenticateBody, context: Context): LoginAuthenticateResponse =
        apiRequest { api(context).authenticate(serial ?: "", body) }

    suspend fun resendCode(body: AuthenticateResendBody, context: Context): ResendResponse =
        apiRequest { api(context).resendAuthentication(body) }
}
