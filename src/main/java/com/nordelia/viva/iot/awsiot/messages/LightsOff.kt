/*
 * Field-less command told apart from LightsOn only by its class. Parceling writes a single marker
 * int, which the creator reads before building a new instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class LightsOff() : Command() {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<LightsOff> {
            override fun createFromParcel(parcel: Parcel): LightsOff {
                parcel.readInt()
                return LightsOff()
            }
            override fun newArray(size: Int) = arrayOfNulls<LightsOff?>(size)
        }
    }
}
