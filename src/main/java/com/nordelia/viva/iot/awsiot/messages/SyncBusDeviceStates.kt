/*
 * Command carrying a list of node address strings under nodeAddresses. Its type defaults to
 * SyncBusDeviceStates, and parceling keeps only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SyncBusDeviceStates : Command() {
    /**
     * Starts as an empty mutable list, so callers can add addresses after construction. Gson
     * writes it as a JSON array.
     */
    @SerializedName("nodeAddresses") var nodeAddresses: MutableList<String> = mutableListOf()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SyncBusDeviceStates> {
        override fun createFromParcel(parcel: Parcel): SyncBusDeviceStates {
            parcel.readInt()
            return SyncBusDeviceStates()
        }

        override fun newArray(size: Int): Array<SyncBusDeviceStates?> {
            return arrayOfNulls(size)
        }
    }
}
