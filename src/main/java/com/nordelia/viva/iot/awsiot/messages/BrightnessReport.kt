/*
 * Carries a brightness level event that Gson maps from the "level" key, defaulting to 0. Its
 * Parcel form is a single marker int, so level comes back as 0 after unparceling.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BrightnessReport() : Event() {
    @SerializedName("level")
    var level = 0

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<BrightnessReport> {
            override fun createFromParcel(parcel: Parcel): BrightnessReport {
                parcel.readInt()
                return BrightnessReport()
            }
            override fun newArray(size: Int) = arrayOfNulls<BrightnessReport?>(size)
        }
    }
}
