/*
 * Field-less command told apart from LightsOff only by its class. The creator reads back the one
 * marker int from writeToParcel and returns a fresh instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class LightsOn() : Command() {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<LightsOn> {
            override fun createFromParcel(parcel: Parcel): LightsOn {
                parcel.readInt()
                return LightsOn()
            }
            override fun newArray(size: Int) = arrayOfNulls<LightsOn?>(size)
        }
    }
}
