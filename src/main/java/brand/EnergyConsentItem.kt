package brand

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppCoroutines
import app.util.AppUtils
import com.nordelia.viva.R
import com.nordelia.viva.auth.network.requests.PowerAuthenticationBody
import com.nordelia.viva.getLambdaEndpointApi
import energy.viewmodel.ConsentCallback

/**
 * The brand's energy-data consent form on EnergyDataLoginActivity: the data provider's e-mail and
 * password, which the login button brings up, sent to power/v1/Authenticate; the screen shows
 * whether the provider authenticated them.
 */
class EnergyConsentItem : BrandConfig.Item {
    private lateinit var form: LinearLayout
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var send: Button

    override fun createView(context: Context): View {
        email = EditText(context).apply { id = View.generateViewId(); setHint(R.string.energy_auth_email) }
        password = EditText(context).apply {
            id = View.generateViewId()
            setHint(R.string.energy_auth_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        send = Button(context).apply { id = View.generateViewId(); setText(R.string.energy_auth_login) }
        form = LinearLayout(context).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            visibility = View.GONE
            addView(email)
            addView(password)
            addView(send)
        }
        return form
    }

    override fun bind(activity: Activity) {
        val form = form
        activity.findViewById<View>(R.id.energy_data_login_button).setOnClickListener {
            it.visibility = View.INVISIBLE
            form.visibility = View.VISIBLE
        }
        val email = email
        val password = password
        send.setOnClickListener {
            form.visibility = View.GONE
            activity.findViewById<View>(R.id.energy_data_login_progress_bar).visibility = View.VISIBLE
            val body = PowerAuthenticationBody(email.text.toString(), password.text.toString(), AppUtils.getPref(activity, "CustomerId"))
            AppCoroutines.launch {
                val authenticated = try {
                    object : SafeApiRequest() {}.apiRequest {
                        VivaApi.create(getLambdaEndpointApi(activity)).authenticatePower(body)
                    }.authenticated
                } catch (e: ApiException) {
                    false
                }
                (activity as ConsentCallback).showLoginResult(authenticated)
            }
        }
    }
}
