/*
 * Loads rule-engine data through RulesEngineRepository inside coroutines started by AppCoroutines,
 * and hands each result to callers through MutableLiveData holders. Requests are built from the
 * "CustomerId", "GatewayId" and "lambda.endpoint.api" preferences. The device path joins the
 * server's supported products with the bridge's device list and stores the result as JSON under
 * "RulesMapping". filterEventRules and removeDevice read that mapping, and removeDevice writes the
 * "availableDeviceForActions" list that filterAvailableDevices reads. Create, toggle, delete and
 * edit results all share one ruleIdResult holder, and failures go to errorCallback when one is
 * set.
 */
package app.rules

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.nordelia.viva.models.gateway.Device
import com.nordelia.viva.models.gateway.DeviceList
import com.nordelia.viva.network.models.ServerError
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsModel
import com.nordelia.viva.rulesEngine.network.request.ToogleRule
import com.nordelia.viva.rulesEngine.network.request.UserInfo
import com.nordelia.viva.rulesEngine.network.request.UserInfoWithRuleID

import java.io.StringReader

import selvetro.RulesDataCallback

import rules2.RulesEngineRepository

import app.api.ApiException
import app.devicesetup.DeviceSetup
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils

import json.JsonStringReader as JsonTextReader

class RulesEngineViewModel : ViewModel() {

    /**
     * While this is null, error messages from the network calls are silently dropped, because
     * every report goes through a safe call.
     */
    private var errorCallback: RulesDataCallback? = null
    var errorCallbackProperty: RulesDataCallback?
        get() = errorCallback
        set(value) {
            errorCallback = value
        }

    /**
     * Built once, from the "availableDeviceForActions" preference, by the first
     * getAvailableDevices call.
     */
    private var commandModels: MutableLiveData<SupportedCommandsAndEventsList>? = null
    private var eventModels: MutableLiveData<List<SupportedCommandsAndEventsModel>>? = null
    private var deviceModels: MutableLiveData<List<SupportedCommandsAndEventsModel>>? = null
    /**
     * Shared by createRule, toggleRule, deleteRule and editRule; each of them swaps in a new
     * holder, so only the holder from the latest call gets later results.
     */
    private var ruleIdResult: MutableLiveData<String>? = null
    private var selveTro: MutableLiveData<List<RulesEngineDataModel>>? = null

    /**
     * The customer and gateway preferences are read with !! before the coroutine starts, so a
     * missing value throws in the caller, not inside the launch.
     */
    private fun fetchDevices(context: Context) {
        val userCustomerId: String = VivaUtils.getPref(context, "CustomerId")!!
        val selectedGateWay: String = VivaUtils.getPref(context, "GatewayId")!!
        val userInfo = UserInfo(userCustomerId, selectedGateWay)
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")
        AppCoroutines.launch {
            try {
                val supportedCommandsAndEventsList =
                    RulesEngineRepository().getSupportedCommandsAndEvents(lambdaURL, userInfo)
                // With no supported products no device request is made, and no device is offered.
                if (!supportedCommandsAndEventsList.products.isNullOrEmpty()) {
                    // The bridge answers through a callback; the !! makes a null payload throw
                    // instead of reaching applyDevices.
                    DeviceSetup.bridge.requestDevices(true) { datumAvailable ->
                        applyDevices(supportedCommandsAndEventsList, context, datumAvailable!!)
                    }
                } else {
                    deviceModels?.value = emptyList()
                }
            } catch (e: ApiException) {
                // a failure offers no device either
                deviceModels?.value = emptyList()
            }
        }
    }

    /**
     * Keeps each bridge device whose id matches a supported product. Label, icon and room come
     * from the device; buttons, events and commands come from the product. Example: devices A, B,
     * C and products B, C, D give two entries, B and C. A product id listed twice yields two
     * entries for that device.
     */
    private fun applyDevices(
        supportedCommandsAndEventsModels: SupportedCommandsAndEventsList,
        context: Context,
        datumAvailable: String
    ) {
        // skip the literal "null" payload
        if(datumAvailable == "null")
            // On this early return deviceModels gets no value and "RulesMapping" keeps its
            // previous content.
            return
        val filteredModel: MutableList<SupportedCommandsAndEventsModel> = ArrayList()
        // unwrap the JSON string that holds the device list
        val contents = JsonTextReader(StringReader(datumAvailable)).readString()
        val deviceC: List<Device> =
            Gson().fromJson<List<Device>>(contents, DeviceList::class.java)
        deviceC.forEach { device ->
            supportedCommandsAndEventsModels.products.forEach { supportedDevices ->
                if (device.id == supportedDevices.id)
                    filteredModel.add(
                        SupportedCommandsAndEventsModel(
                            device.id,
                            device.label,
                            supportedDevices.buttons,
                            device.icon,
                            supportedDevices.events,
                            supportedDevices.commands,
                            device.room
                        )
                    )
            }
        }
        // The list is published first and then persisted, so later filterEventRules and
        // removeDevice calls see this same joined list.
        deviceModels?.value = filteredModel
        VivaUtils.setStringPref(
            context,
            "RulesMapping",
            Gson().toJson(SupportedCommandsAndEventsList(filteredModel))
        )
    }

    /**
     * Only the first call starts a fetch. Later calls return the same holder with no refresh, even
     * if a different context is passed.
     */
    fun loadCommandsDevices(context: Context): MutableLiveData<List<SupportedCommandsAndEventsModel>>? {
        if (deviceModels == null) {
            deviceModels = MutableLiveData()
            fetchDevices(context)
        }
        return deviceModels
    }

    /**
     * Runs synchronously on the caller's thread and expects the preference to hold a list
     * previously serialized as SupportedCommandsAndEventsList.
     */
    private fun filterAvailableDevices(context: Context) {
        val map = VivaUtils.getPref(context, "availableDeviceForActions")
        val gson = Gson()
        val supportedCommandsAndEventsList = gson.fromJson(map, SupportedCommandsAndEventsList::class.java)
        val keys = arrayListOf<SupportedCommandsAndEventsModel>()
        supportedCommandsAndEventsList.products.forEach {
            // Products with no commands can't be the target of an action, so they are dropped
            // here.
            if(it.commands.isNotEmpty()){
                keys.add(it)
            }
        }
        commandModels?.value = SupportedCommandsAndEventsList(keys)
    }

    /**
     * Reads the joined mapping stored by applyDevices, so it reflects the last device fetch.
     */
    private fun filterEventRules(context: Context) {
        val map = VivaUtils.getPref(context, "RulesMapping")
        val gson = Gson()
        val supportedCommandsAndEventsList = gson.fromJson(map, SupportedCommandsAndEventsList::class.java)
        val keys = arrayListOf<SupportedCommandsAndEventsModel>()
        supportedCommandsAndEventsList.products.forEach {
            // Keeps only products that can raise at least one event.
            if(it.events.isNotEmpty()){
                keys.add(it)
            }
        }
        eventModels?.value = keys
    }

    private fun sendToggleRule(context: Context, ruleId: String, enabledState: Boolean) {
        val userCustomerId: String = VivaUtils.getPref(context, "CustomerId")!!
        val selectedGateWay: String = VivaUtils.getPref(context, "GatewayId")!!
        val userInfo = ToogleRule(userCustomerId, selectedGateWay, ruleId, enabledState)
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")
        AppCoroutines.launch {
            try {
                val supportedCommandsAndEventsList =
                    RulesEngineRepository().toogleRule(lambdaURL, userInfo)
                // A null or empty id leaves the holder without a value, so observers get no update
                // in that case.
                if (!supportedCommandsAndEventsList.ruleId.isNullOrEmpty()) {
                    ruleIdResult?.value = supportedCommandsAndEventsList.ruleId
                }
            } catch (e: ApiException) {
                // an empty id tells the observer that the toggle failed
                ruleIdResult?.value = ""
                errorCallback?.onError(e.message!!)
            }
        }
    }

    /**
     * A fresh holder is made before the request starts, so the coroutine writes into the holder
     * this call returns, unless another rule call replaces it first.
     */
    fun toggleRule(context: Context, ruleId: String, enabledState: Boolean): MutableLiveData<String>? {
        ruleIdResult = MutableLiveData()
        sendToggleRule(context, ruleId, enabledState)
        return ruleIdResult
    }

    /**
     * On failure the holder is left unset and only errorCallback hears of it.
     */
    private fun sendCreateRule(context: Context, ruleData: RulesEngineDataModel) {
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")
        AppCoroutines.launch {
            try {
                val response = RulesEngineRepository().createRule(lambdaURL, ruleData)
                if (!response.ruleId.isNullOrEmpty()) {
                    ruleIdResult?.value = response.ruleId
                }
            } catch (e: ApiException) {
                // the message usually carries a JSON server error
                try {
                    // The exception message is parsed as a ServerError. A message that isn't valid
                    // JSON for that type falls through to the raw text below.
                    val error = Gson().fromJson(e.message, ServerError::class.java)
                    errorCallback?.onError(error.errorMessage)
                } catch (ex: JsonSyntaxException) {
                    errorCallback?.onError(e.message!!)
                }
            }
        }
    }

    fun createRule(context: Context, rule: RulesEngineDataModel): MutableLiveData<String>? {
        ruleIdResult = MutableLiveData()
        sendCreateRule(context, rule)
        return ruleIdResult
    }

    /**
     * Unlike create and edit, the returned id is posted without an emptiness check, so a null or
     * empty id reaches observers as is.
     */
    private fun sendDeleteRule(context: Context, ruleId: String) {
        val userCustomerId: String = VivaUtils.getPref(context, "CustomerId")!!
        val selectedGateWay: String = VivaUtils.getPref(context, "GatewayId")!!
        val userInfo = UserInfoWithRuleID(userCustomerId, selectedGateWay, ruleId)
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")
        AppCoroutines.launch {
            try {
                val response = RulesEngineRepository().deleteRule(lambdaURL, userInfo)
                ruleIdResult?.value = response.ruleId
            } catch (e: ApiException) {
                errorCallback?.onError(e.message!!)
            }
        }
    }

    fun deleteRule(context: Context, ruleId: String): MutableLiveData<String>? {
        ruleIdResult = MutableLiveData()
        sendDeleteRule(context, ruleId)
        return ruleIdResult
    }

    /**
     * An empty id in a response becomes "", so observers can tell a reply with no id apart from no
     * reply at all.
     */
    private fun sendEditRule(context: Context, editRules: RulesEngineDataModel) {
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")
        AppCoroutines.launch {
            try {
                val response = RulesEngineRepository().editRule(lambdaURL, editRules)
                if (!response.ruleId.isNullOrEmpty()) {
                    ruleIdResult?.value = response.ruleId
                } else {
                    ruleIdResult?.value = ""
                }
            } catch (e: ApiException) {
                try {
                    val error = Gson().fromJson(e.message, ServerError::class.java)
                    // Gson returns null for a null message, so the elvis chain falls back to the
                    // raw message and finally to "".
                    errorCallback?.onError(error?.errorMessage ?: e.message ?: "")
                } catch (ex: JsonSyntaxException) {
                    errorCallback?.onError(e.message ?: "")
                }

            }
        }
    }

    fun editRule(context: Context, rule: RulesEngineDataModel): MutableLiveData<String>? {
        ruleIdResult = MutableLiveData()
        sendEditRule(context, rule)
        return ruleIdResult
    }

    /**
     * An empty or missing rule list is reported as failure: the holder gets null and the callback
     * receives "Data failed".
     */
    private fun fetchSelveTro(context: Context) {
        val userCustomerId: String = VivaUtils.getPref(context, "CustomerId")!!
        val selectedGateWay: String = VivaUtils.getPref(context, "GatewayId")!!
        val userInfo = UserInfo(userCustomerId, selectedGateWay)
        val lambdaURL = VivaUtils.getPref(context, "lambda.endpoint.api")

        AppCoroutines.launch {
            try {
                val rulesEngineDataModelList =
                    RulesEngineRepository().getAllRules(lambdaURL, userInfo)
                if (!rulesEngineDataModelList.rules.isNullOrEmpty()) {
                    selveTro?.value = rulesEngineDataModelList.rules
                } else {
                    selveTro?.value = null
                    errorCallback?.onError("Data failed")
                }
            } catch (e: ApiException) {
                errorCallback?.onError(e.message!!)
            }
        }
    }

    /**
     * Fetches only on the first call and returns the cached holder after that.
     */
    fun getSelveTro(context: Context): MutableLiveData<List<RulesEngineDataModel>>? {
        if (selveTro == null) {
            selveTro = MutableLiveData()
            fetchSelveTro(context)
        }
        return selveTro
    }

    /**
     * Filled synchronously from preferences, so the holder has its value before it is returned.
     */
    fun getAvailableDevices(context: Context): MutableLiveData<SupportedCommandsAndEventsList>? {
        if (commandModels == null) {
            commandModels = MutableLiveData()
            filterAvailableDevices(context)
        }
        return commandModels
    }

    /**
     * Filled synchronously from "RulesMapping" the first time only; later changes to that
     * preference don't reach this holder.
     */
    fun getEventRules(context: Context): MutableLiveData<List<SupportedCommandsAndEventsModel>>? {
        if (eventModels == null) {
            eventModels = MutableLiveData()
            filterEventRules(context)
        }
        return eventModels
    }

    /**
     * Copies "RulesMapping" into "availableDeviceForActions", leaving out the product whose id
     * equals supportDevice. Example: products A, B, C with supportDevice "B" store A and C. A null
     * supportDevice copies the mapping unchanged.
     */
    fun removeDevice(context: Context, supportDevice: String?) {
        var map = VivaUtils.getPref(context, "RulesMapping")
        val gson = Gson()
        val supportedCommandsAndEventsList =
            gson.fromJson(map, SupportedCommandsAndEventsList::class.java)
        val filteredModel: MutableList<SupportedCommandsAndEventsModel> = ArrayList()
        if(supportDevice != null) {
            // Every product with a matching id is left out, so duplicates of that id are removed
            // too.
            for (device in 0 until supportedCommandsAndEventsList.products.size) {
                if (supportedCommandsAndEventsList.products[device].id != supportDevice) {
                    filteredModel.add(supportedCommandsAndEventsList.products[device])
                }
            }
            map = gson.toJson(SupportedCommandsAndEventsList(filteredModel))
        }
        // Written even when nothing was filtered, so the actions list always mirrors the current
        // mapping after this call.
        VivaUtils.setStringPref(context, "availableDeviceForActions", map)
    }
}
