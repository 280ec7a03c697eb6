/*
 * Event carrying a gateway address string under the "ip" key, empty by default. The address is not
 * written to a Parcel, so unparceling returns an empty ip.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class GatewayIp : Event() {
    @SerializedName("ip")
    var ip = ""

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<GatewayIp> {
            override fun createFromParcel(parcel: Parcel): GatewayIp {
                parcel.readInt()
                return GatewayIp()
            }
            override fun newArray(size: Int) = arrayOfNulls<GatewayIp?>(size)
        }
    }
}
