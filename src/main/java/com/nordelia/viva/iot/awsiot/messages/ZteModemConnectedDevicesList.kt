/*
 * Event holding two Gson-mapped lists of connected device details, keyed wifi5G and wifi24G and
 * empty by default. Parcelling writes only a single int marker and restores a fresh instance, so
 * the lists never cross a parcel.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ZteModemConnectedDevicesList : Event() {

    @SerializedName("wifi5G")
    var wifi5G: List<ZteModemConnectedDevicesDetails> = emptyList()

    @SerializedName("wifi24G")
    var wifi24G: List<ZteModemConnectedDevicesDetails> = emptyList()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZteModemConnectedDevicesList> = Creator()
    }

    class Creator : Parcelable.Creator<ZteModemConnectedDevicesList> {

        override fun createFromParcel(parcel: Parcel): ZteModemConnectedDevicesList {
            // Consumes the marker that writeToParcel wrote, so the parcel's read position stays in
            // step.
            parcel.readInt()
            return ZteModemConnectedDevicesList()
        }

        override fun newArray(size: Int): Array<ZteModemConnectedDevicesList?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

}
