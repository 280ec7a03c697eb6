/*
 * Event carrying one integer tilt under the key tilt. Its type defaults to TiltReport, and
 * parceling stores only a marker int, so createFromParcel returns a default instance.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class TiltReport : Event() {
    /**
     * Stays 0 when the JSON lacks tilt. It is not parceled, so a parceled copy also reads 0.
     */
    @SerializedName("tilt") var tilt: Int = 0
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<TiltReport> {
        override fun createFromParcel(parcel: Parcel): TiltReport {
            parcel.readInt()
            return TiltReport()
        }

        override fun newArray(size: Int): Array<TiltReport?> {
            return arrayOfNulls(size)
        }
    }
}
