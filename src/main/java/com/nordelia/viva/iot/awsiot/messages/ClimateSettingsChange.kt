/*
 * Command carrying new climate settings, each tied to a JSON key by Gson: mode strings, target and
 * effective target temperatures, an off flag, and fan and swing modes.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ClimateSettingsChange() : Command() {
    @SerializedName("mode")
    var mode: String? = null
    @SerializedName("climateMode")
    var climateMode: String? = null
    /**
     * targetTemp and effectiveTargetTemp are separate keys, and both are 0 when absent.
     */
    @SerializedName("targetTemp")
    var targetTemp: Int = 0
    @SerializedName("effectiveTargetTemp")
    var effectiveTargetTemp: Int = 0
    @SerializedName("turnOff")
    var turnOff: Boolean = false
    @SerializedName("lastKeyPressed")
    var lastKeyPressed: String? = null
    @SerializedName("fanMode")
    var fanMode: String? = null
    @SerializedName("swingMode")
    var  swingMode: String? = null

    override fun describeContents() = 0

    /**
     * Only a marker int is written, so a recreated instance has null strings, zero temperatures
     * and turnOff false.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ClimateSettingsChange> {
            override fun createFromParcel(parcel: Parcel): ClimateSettingsChange {
                parcel.readInt()
                return ClimateSettingsChange()
            }
            override fun newArray(size: Int) = arrayOfNulls<ClimateSettingsChange?>(size)
        }
    }
}
