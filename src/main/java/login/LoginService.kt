package login

import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.auth.network.requests.LoginBody
import com.nordelia.viva.login.models.LoginResponse

/** A partner's sign-in (auth/v1/Login), alone or bound to a customer; the token is kept. */
class LoginService : SafeApiRequest() {
    suspend fun login(email: String, password: String): LoginResponse = loginWithCustomer(email, password, null)

    suspend fun loginWithCustomer(email: String, password: String, customerId: String?): LoginResponse {
        val main = MainActivity.getInstance2()
        val params = AppUtils.buildParamMap(main, "foreground")
        val response = apiRequest {
            VivaApi.create(AppUtils.getPref(main, "lambda.endpoint.api")).login(
                params["app.uid"]!!, params["app.lang"]!!, params["app.osver"]!!, params["app.platform"]!!,
                params["app.locale"]!!, params["app.model"]!!, params["app.v"]!!, "",
                LoginBody(false, "viva", email, password, customerId)
            )
        }
        main.saveToken(response.token)
        return response
    }
}
