/*
 * Holds the supported-products list for the add-device screens and decides what happens when a
 * product is picked. getDevices lazily creates the LiveData and starts a fetch through
 * DeviceSetup.bridge; the string callback is parsed with Gson and posted into that LiveData.
 * addDevice branches on the stored "PartnerBrand" preference: legacy brands first fetch a device
 * count and check it against stored limit preferences, others go straight to setup. Whenever setup
 * is opened, the calling activity is finished.
 */
package app.adddevice

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.bridge.SubscriptionLimitDialog
import app.devicesetup.DeviceSetup
import app.util.AppUtils as VivaUtils
import brand.BrandConfig
import com.google.gson.Gson
import com.nordelia.viva.devices.models.SupportedProductsAndCategories
import java.io.StringReader
import com.google.gson.stream.JsonReader

class AddDeviceViewModel : ViewModel() {
    private var devices: MutableLiveData<SupportedProductsAndCategories>? = null

    fun getDevices(): MutableLiveData<SupportedProductsAndCategories>? {
        // Lazy creation means loadDevices runs once per view model instance, and later calls
        // return the same LiveData.
        if (devices == null) {
            devices = MutableLiveData()
            loadDevices()
        }
        return devices
    }

    fun addDevice(activity: FragmentActivity?, context: Context, deviceId: String) {
        // With no activity there is nothing to finish and no preferences context, so the pick is
        // ignored.
        if (activity == null) {
            return
        }

        val brand = VivaUtils.getPref(activity.applicationContext, "PartnerBrand")
        if (BrandConfig.defaults.isLegacyBrand(brand)) {
            checkDeviceLimit(activity, context, deviceId)
        } else {
            navigateToDevice(deviceId, context)
            activity.finish()
        }
    }

    private fun navigateToDevice(deviceId: String?, context: Context? = null) {
        deviceId?.apply {
            DeviceSetup.bridge.openSetup(this)
        }
    }

    private fun checkDeviceLimit(activity: FragmentActivity, context: Context, deviceId: String) {
        DeviceSetup.bridge.fetchDeviceCount { s ->
            onDeviceLimitChecked(activity, context, deviceId, s)
        }
    }

    private fun onDeviceLimitChecked(activity: FragmentActivity, context: Context, deviceId: String, s: String) {
        // A count string that is not an integer makes toInt throw NumberFormatException.
        val currentNrOfDevices = s.toInt()

        // A missing or non-numeric limit gives null, which skips the limit check entirely.
        // Example: limit 3 and 3 devices with the reached flag true shows the dialog, while 3
        // devices with the flag false, or 2 devices, opens setup.
        val limit = VivaUtils.getPref(
            activity.applicationContext,
            "DeviceLimitNumber"
        )?.toIntOrNull()

        val limitReached = VivaUtils.getBoolPref(
            activity.applicationContext,
            "DeviceLimitReached",
            false
        )

        // Adding is only blocked when the limit is set, met and flagged as reached.
        if (limit != null && currentNrOfDevices >= limit) {
            if (limitReached) {
                SubscriptionLimitDialog(context).show()
                return
            }
        }
        navigateToDevice(deviceId)
        activity.finish()
    }

    private fun loadDevices() {
        DeviceSetup.bridge.fetchSupportedProducts { s -> onDevicesLoaded(s) }
    }

    private fun onDevicesLoaded(s: String) {
        // A literal "null" payload leaves the LiveData without a value, so observers are never
        // called.
        if (s == "null") {
            return
        }
        val reader = StringReader(s)
        // The payload is a JSON string literal whose content is itself JSON: nextString unwraps
        // it, and Gson then parses the inner text.
        val json = JsonReader(reader).nextString()

        val gson = Gson()
        val supportedProductsAndCategories =
            gson.fromJson(json, SupportedProductsAndCategories::class.java)
        // devices is non-null here because loadDevices runs only after getDevices has created it.
        devices?.value = supportedProductsAndCategories
    }
}
