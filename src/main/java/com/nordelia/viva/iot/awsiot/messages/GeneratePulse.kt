/*
 * Field-less command identified only by its type. Parceling writes and reads one marker int, and
 * the creator returns a fresh instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class GeneratePulse() : Command() {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<GeneratePulse> {
            override fun createFromParcel(parcel: Parcel): GeneratePulse {
                parcel.readInt()
                return GeneratePulse()
            }
            override fun newArray(size: Int) = arrayOfNulls<GeneratePulse?>(size)
        }
    }
}
