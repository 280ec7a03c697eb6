/*
 * Reads a comma-separated capability list stored as the "capabilities" preference and answers
 * feature checks from it. Every check reads the value last written by saveCapabilities.
 */
package app.capabilities

import android.content.Context
import app.util.AppUtils as PreferenceUtils

class Capabilities {
    companion object checker {
        /**
         * Matches whole tokens exactly, with no trimming: "MQTT_IN_APP, CLIMATE_OVERRIDE" splits
         * into "MQTT_IN_APP" and " CLIMATE_OVERRIDE", so a check for CLIMATE_OVERRIDE returns
         * false.
         */
        fun hasCapability(context: Context, capability: String): Boolean{
            return PreferenceUtils.getPref(context, "capabilities").split(",").contains(capability)
        }

        fun isClimateEnabled(context: Context): Boolean{
            // CHECKPOINT_2021 alone enables climate, even without CLIMATE_OVERRIDE. It also makes
            // isMqttEnabled return true.
            return (isMqttEnabled(context) && hasCapability(context, "CLIMATE_OVERRIDE")) || hasCapability(context, "CHECKPOINT_2021")
        }

        fun isMqttEnabled(context: Context): Boolean{
            val localIhd = hasCapability(context, "MQTT_IN_APP_LOCAL_IHD") || hasCapability(context, "CHECKPOINT_2021")
            return localIhd || hasCapability(context, "MQTT_IN_APP") || hasCapability(context, "MQTT_IN_APP_LOCAL")
        }

        /** Local MQTT, which needs the local broker's certificate. */
        fun isSupported(context: Context): Boolean {
            // Narrower than isMqttEnabled: MQTT_IN_APP alone, or CHECKPOINT_2021 alone, returns
            // false here.
            return hasCapability(context, "MQTT_IN_APP_LOCAL") || hasCapability(context, "MQTT_IN_APP_LOCAL_IHD")
        }

        fun saveCapabilities(context: Context, capabilities: String){
            PreferenceUtils.setStringPref(context, "capabilities", capabilities)
        }
    }
}
