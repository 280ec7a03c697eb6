/*
 * Command carrying one integer tilt under the key tilt. Its type defaults to SetTilt, and
 * parceling writes only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SetTilt : Command() {
    /**
     * Starts at 0 and is not parceled, so a parceled copy reads back 0.
     */
    @SerializedName("tilt") var tilt: Int = 0
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SetTilt> {
        override fun createFromParcel(parcel: Parcel): SetTilt {
            parcel.readInt()
            return SetTilt()
        }

        override fun newArray(size: Int): Array<SetTilt?> {
            return arrayOfNulls(size)
        }
    }
}
