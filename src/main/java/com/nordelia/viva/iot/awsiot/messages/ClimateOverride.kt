/*
 * Describes a zone climate override command whose fields Gson maps by key, with HeatingMode and
 * Expiry typed from the thermostat models. Nullable fields stay null unless the JSON supplies
 * them, and turnOff and temperature default to false and 0. Parceling keeps none of these fields,
 * only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.nordelia.viva.thermostat.models.Expiry
import com.nordelia.viva.thermostat.models.HeatingMode

class ClimateOverride() : Command() {
    @SerializedName("zoneId")
    var zoneId: String? = null
    @SerializedName("turnOff")
    var turnOff = false
    @SerializedName("mode")
    var mode: HeatingMode? = null
    @SerializedName("climateMode")
    var climateMode: String? = null
    @SerializedName("temperature")
    var temperature: Int = 0
    @SerializedName("expiryTime")
    var expiryTime: Long? = null
    @SerializedName("expiry")
    var expiry: Expiry? = null
    @SerializedName("from")
    var from: Long? = null
    @SerializedName("fanMode")
    var fanMode: String? = null
    @SerializedName("swingMode")
    var  swingMode: String? = null
    /**
     * Starts as an empty string, unlike the null default of the same key in ClimateSettingsChange.
     */
    @SerializedName("lastKeyPressed")
    var lastKeyPressed: String? = ""

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ClimateOverride> {
            override fun createFromParcel(parcel: Parcel): ClimateOverride {
                parcel.readInt()
                return ClimateOverride()
            }
            override fun newArray(size: Int) = arrayOfNulls<ClimateOverride?>(size)
        }
    }
}
