/*
 * Warning event whose action depends on its lang key. VERIFY_PHONE resends the phone verification
 * link over the network. CAMERA_CONSENT hides the event log and asks the web view to show camera
 * consent. Any other key gives no action. Both actions call the listener back on the main thread.
 */
package com.nordelia.viva.events

import android.content.Context
import app.api.SafeApiRequest
import app.api.VivaApi
import app.web.bridge.WebViewController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.getLambdaEndpointApi
import com.nordelia.viva.wizard.runMain
import logging.Logger2 as Logger
import app.util.AppCoroutines
import java.util.Date

/*
 * Event representing a warning log
 */
class Warning(sourceId: String, date: Date, title: String, subtitle: String?, private val langKey: String)
: Event(sourceId, date, title, subtitle, R.drawable.log_warning) {

    companion object {
        const val VERIFY_PHONE = "VERIFY_PHONE"
        const val CAMERA_CONSENT = "CAMERA_CONSENT"
    }

    override val action: Action? get() {
        return when (langKey) {
            VERIFY_PHONE -> object : Action(R.string.event_log_action_verify_phone) {
                override fun performAction(context: Context, listener: ActionListener?) {
                    // The request runs in an AppCoroutines coroutine. onSuccess fires only when
                    // the request throws nothing; any exception is printed, logged and turned into
                    // onFailure.
                    AppCoroutines.launch {
                        try {
                            // The verification link is sent again; the response is discarded.
                            object : SafeApiRequest() {}.apiRequest {
                                // The API client is built anew on each press, from the lambda
                                // endpoint for the given context.
                                val api = VivaApi.create(getLambdaEndpointApi(context))
                                api.resendVerifyPhoneLink()
                            }

                            runMain {
                                listener?.onSuccess(context)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.getInstance().log("Verify Phone:: phone verification went wrong")
                            runMain {
                                listener?.onFailure(context)
                            }
                        }
                    }
                }
            }
            CAMERA_CONSENT -> object : Action(R.string.event_log_action_camera_consent) {
                override fun performAction(context: Context, listener: ActionListener?) {
                    runMain {
                        MainActivity.getInstance().showEventLog(false)
                        // With no WebViewController instance the script is skipped, yet success is
                        // still reported; onSuccess never waits for the page to react.
                        WebViewController.getInstance()?.evaluateScript("('showCameraConsentFromApp')")
                        listener?.onSuccess(context)
                    }
                }
            }
            else -> null
        }
    }
}
