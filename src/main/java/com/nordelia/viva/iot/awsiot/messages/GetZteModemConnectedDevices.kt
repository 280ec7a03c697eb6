/*
 * Field-less command identified only by its type. Its Parcel form is one marker int, and the
 * creator returns a new instance after reading it.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable

class GetZteModemConnectedDevices : Command() {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<GetZteModemConnectedDevices> {
            override fun createFromParcel(parcel: Parcel): GetZteModemConnectedDevices {
                parcel.readInt()
                return GetZteModemConnectedDevices()
            }
            override fun newArray(size: Int) = arrayOfNulls<GetZteModemConnectedDevices?>(size)
        }
    }
}
