/*
 * Field-less event distinguished only by its class. writeToParcel puts one marker int, and the
 * creator consumes it before returning a new LastWill.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class LastWill() : Event() {
    override fun describeContents() = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<LastWill> {
            override fun createFromParcel(parcel: Parcel): LastWill {
                parcel.readInt()
                return LastWill()
            }
            override fun newArray(size: Int) = arrayOfNulls<LastWill?>(size)
        }
    }
}
