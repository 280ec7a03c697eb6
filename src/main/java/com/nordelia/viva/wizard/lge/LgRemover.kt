/*
 * Removes one LG device by id and reports the outcome to a JavaScript callback as
 * "deletedLgDevice" or "failedToRemoveLgDevice". remove fetches the known device ids and reports
 * success at once if the id is absent. Otherwise it registers itself as the module listener,
 * fetches params and initializes ThinQ. onInitializeThinQCompleted then asks for the deletion, and
 * onDeleteProductCompleted or onErrorReceived reports the result. Exceptions in either coroutine
 * are also reported as failure.
 */
package com.nordelia.viva.wizard.lge

import android.content.Context
import app.util.AppCoroutines
import app.web.bridge.WebViewController
import com.ralmerel.rmodule.controller.RegisterManager
import com.ralmerel.rmodule.iface.IRegisterListener
import com.nordelia.viva.lge.GetParamsResponse
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.lge.callInitThinQ

class LgRemover(val context:Context, val callback:String, private val deviceId:String) : IRegisterListener {

    fun remove() {
        AppCoroutines.launch {
            try {
                val gdiResponse = LgRepository().getDeviceIds()
                if (gdiResponse.deviceIds.contains(deviceId)) {
                    // The listener is registered before init starts, so the ThinQ completion
                    // reaches this instance.
                    RegisterManager.getInstance(context).setListenerRegisterClient(this@LgRemover)
                    initThinQ()
                } else onSuccess()
            } catch (ex: Exception) {
                ex.printStackTrace()
                onFailure()
            }
        }
    }

    private fun initThinQ() {
        AppCoroutines.launch {
            try {
                val params = LgRepository().getParams()
                initThinQInternal(params)
            } catch (ex: Exception) {
                ex.printStackTrace()
                onFailure()
            }
        }
    }

    /**
     * Only the call itself is guarded here. Success arrives later through
     * onInitializeThinQCompleted.
     */
    fun initThinQInternal(params:GetParamsResponse) {
        try {
            callInitThinQ(context, params.accessToken, params.backendUrl)
        } catch (ex: Exception) {
            ex.printStackTrace()
            onFailure()
        }
    }

    private fun onFailure() {
        WebViewController.getInstance().runJavascriptCallback(callback, "failedToRemoveLgDevice")
    }

    private fun onSuccess() {
        WebViewController.getInstance().runJavascriptCallback(callback, "deletedLgDevice")
    }

    override fun onInitializeThinQCompleted() {
        // Deletion is requested only once ThinQ has finished initializing.
        RegisterManager.getInstance(context).deleteProduct(deviceId)
    }

    /**
     * Any module error is reported to the JavaScript callback as a failure. The module leaves out
     * what it does not know, so each part may be null.
     */
    override fun onErrorReceived(code: String?, message: String?, additional: String?) {
        onFailure()
    }

    override fun onDeleteProductCompleted() {
        onSuccess()
    }

    /**
     * Callbacks unrelated to removal are ignored.
     */
    override fun onCheckApValidationCompleted() { }
    override fun onGetApListCompleted(apList: String) { }
    override fun onInitializeRegistrationCompleted() { }
    override fun onLogReceived(log: String) { }
    override fun onRegisterProductCompleted() { }
    override fun onRegistrationProceeded(maxStep: Int, currentStep: Int) { }
    override fun onStopRegistrationCompleted(success: Boolean) { }

}
