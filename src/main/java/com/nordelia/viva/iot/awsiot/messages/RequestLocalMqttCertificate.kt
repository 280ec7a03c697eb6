/*
 * Command that carries one string, certificateId. Its type defaults to
 * RequestLocalMqttCertificate, and parceling keeps only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class RequestLocalMqttCertificate : Command() {
    /**
     * Stays empty unless it is set in code or present in the parsed JSON. It is not parceled, so a
     * copy taken from a parcel is always empty.
     */
    @SerializedName("certificateId") var certificateId: String = ""
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<RequestLocalMqttCertificate> {
        override fun createFromParcel(parcel: Parcel): RequestLocalMqttCertificate {
            parcel.readInt()
            return RequestLocalMqttCertificate()
        }

        override fun newArray(size: Int): Array<RequestLocalMqttCertificate?> {
            return arrayOfNulls(size)
        }
    }
}
