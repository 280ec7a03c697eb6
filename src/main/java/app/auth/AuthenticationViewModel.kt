/*
 * Checks the password held in a bound field and, when it is present, authenticates it through the
 * repository on a coroutine. Progress, errors and success are reported to the optional navigator,
 * so nothing is shown unless a navigator is set.
 */
package app.auth

import android.content.Context
import android.view.View
import androidx.databinding.ObservableField
import androidx.lifecycle.ViewModel
import app.api.ApiException
import repositories.AuthRepository
import logging.Logger2 as Logger
import app.util.AppCoroutines
import com.nordelia.viva.R

class AuthenticationViewModel : ViewModel() {
    var navigator: AuthNavigator? = null
    val password = ObservableField("")

    fun onAuthenticateClick(view: View) {
        val password = this.password.get()

        // Null and empty both count as missing, so no request is sent and only the empty-password
        // message is shown.
        if (password.isNullOrEmpty()) {
            navigator?.showError(view.context.getString(R.string.password_authentication_empty_password))
        } else {
            authenticatePassword(view.context, password)
        }
    }

    private fun authenticatePassword(context: Context, password: String) {
        navigator?.showLoading()



        AppCoroutines.launch {
            try {
                val response = AuthRepository().authenticate(password, context)
                Logger.getInstance().log("Authentication worked")
                navigator?.finishWithResult()
            } catch (exception: ApiException) {
                exception.printStackTrace()
                Logger.getInstance().log("Authentication didn't work. Error: ${exception.message}")
                navigator?.showError(context.getString(R.string.password_authentication_wrong_password))
            }
        }

    }
}
