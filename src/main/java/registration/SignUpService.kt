package registration

import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.signUp.models.Customer
import customers.CreateCustomerResponse
import login.LoginService

/** Creates the customer (POST v1/customers); a partner's account then signs in with the new customer's token. */
class SignUpService : SafeApiRequest() {

    suspend fun register(uid: String, locale: String, customer: Customer): CreateCustomerResponse = apiRequest {
        VivaApi.create(AppUtils.getPref(MainActivity.getInstance2(), "lambda.endpoint.api"))
            .createCustomer(DATA_VERSION, CALLER, uid, locale, 0, customer)
    }

    suspend fun registerPartner(email: String, password: String, token: String) {
        MainActivity.getInstance2().saveToken(token)
        LoginService().login(email, password)
    }

    private companion object {
        const val DATA_VERSION = "1"
        const val CALLER = "app"
    }
}
