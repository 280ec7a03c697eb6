/*
 * Event holding a color temperature as an integer under the "percent" key, which is 0 when the key
 * is absent.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ColorTemperatureReport : Event() {
    @SerializedName("percent")
    var percent = 0

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ColorTemperatureReport> {
            // Reads the one marker int that writeToParcel put in, which keeps the Parcel position
            // aligned, and returns percent as 0.
            override fun createFromParcel(parcel: Parcel): ColorTemperatureReport {
                parcel.readInt()
                return ColorTemperatureReport()
            }
            override fun newArray(size: Int) = arrayOfNulls<ColorTemperatureReport?>(size)
        }
    }
}
