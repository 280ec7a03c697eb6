/*
 * Event with three strings: hostname, mac and an address read from the key ipv4. Its type defaults
 * to ZteModemConnectedDevicesDetails, and parceling writes only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ZteModemConnectedDevicesDetails : Event() {
    @SerializedName("hostname") var hostname: String = ""
    @SerializedName("mac") var mac: String = ""
    /**
     * The Kotlin name is ip but the JSON key is ipv4, so Gson reads and writes ipv4. Renaming the
     * property leaves the wire key unchanged.
     */
    @SerializedName("ipv4") var ip: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ZteModemConnectedDevicesDetails> {
        override fun createFromParcel(parcel: Parcel): ZteModemConnectedDevicesDetails {
            parcel.readInt()
            return ZteModemConnectedDevicesDetails()
        }

        override fun newArray(size: Int): Array<ZteModemConnectedDevicesDetails?> {
            return arrayOfNulls(size)
        }
    }
}
