/*
 * Wraps three server calls that end, check or re-confirm a signed-in session. Each method builds a
 * request body, creates a ServerApi client with a token and runs the call inside the inherited
 * apiRequest, which can throw ApiException. The methods share no state and need no call order.
 */
package repositories

import android.content.Context
import android.os.Build
import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi as ServerApi
import com.nordelia.viva.auth.network.requests.ReauthBody
import com.nordelia.viva.main.network.requests.PartnerBody
import com.nordelia.viva.main.network.responses.RefreshTokenResponse
import okhttp3.ResponseBody as e0_2
import java.util.Locale
import app.util.AppUtils

class AuthRepository : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun invalidateToken(token: String): e0_2 {
        val body = PartnerBody("viva")
        return apiRequest {
            ServerApi.create(token).purgeAuthentication(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun refreshToken(context: Context, token: String): RefreshTokenResponse {
        // The full locale, such as "en_US", is sent here, while osL below carries only its
        // language, "en".
        val l = Locale.getDefault().toString()
        val m = AppUtils.getDeviceModel()
        val v = AppUtils.getAppVersion(context)
        val osV = Build.VERSION.SDK_INT.toString()
        val osL = Locale.getDefault().language
        val body = PartnerBody("viva", true)
        return apiRequest {
            ServerApi.create(token).validateSession(l, m, v, osV, osL, body)
        }
    }

    /** Confirms the signed-in user's password again (auth/v1/Reauth); a wrong one throws ApiException. */
    @Throws(ApiException::class)
    suspend fun authenticate(password: String, context: Context): e0_2 {
        return apiRequest {
            // The token comes from the stored "lambda.endpoint.api" preference, not from a
            // parameter.
            ServerApi.create(AppUtils.getPref(context, "lambda.endpoint.api")).reauth(ReauthBody("viva", password))
        }
    }
}
