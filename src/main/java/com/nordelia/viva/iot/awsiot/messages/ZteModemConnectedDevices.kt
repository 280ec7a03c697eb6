/*
 * Event carrying one nested devices object of type ZteModemConnectedDevicesList. Its type defaults
 * to ZteModemConnectedDevices, and parceling stores only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class ZteModemConnectedDevices : Event() {
    /**
     * Starts as a new ZteModemConnectedDevicesList, so it holds an object even when the parsed
     * JSON has no devices key.
     */
    @SerializedName("devices") var devices: ZteModemConnectedDevicesList = ZteModemConnectedDevicesList()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ZteModemConnectedDevices> {
        override fun createFromParcel(parcel: Parcel): ZteModemConnectedDevices {
            parcel.readInt()
            return ZteModemConnectedDevices()
        }

        override fun newArray(size: Int): Array<ZteModemConnectedDevices?> {
            return arrayOfNulls(size)
        }
    }
}
