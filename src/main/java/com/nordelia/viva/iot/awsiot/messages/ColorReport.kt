/*
 * Event reporting a color as separate red, green and blue integers under their own JSON keys, each
 * 0 by default.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ColorReport : Event() {
    @SerializedName("red")
    var red = 0

    @SerializedName("green")
    var green = 0

    @SerializedName("blue")
    var blue = 0

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ColorReport> {
            // Consumes the marker int and returns every channel at 0, since no channel value was
            // written.
            override fun createFromParcel(parcel: Parcel): ColorReport {
                parcel.readInt()
                return ColorReport()
            }
            override fun newArray(size: Int) = arrayOfNulls<ColorReport?>(size)
        }
    }
}
