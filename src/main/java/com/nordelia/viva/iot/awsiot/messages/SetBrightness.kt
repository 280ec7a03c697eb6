/*
 * Command carrying a brightness level and the allowUpdatingTable flag. Its type defaults to
 * SetBrightness, and parceling stores only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SetBrightness : Command() {
    @SerializedName("level") var level: Int = 0
    /**
     * Defaults to true, so a message built in code sends allowUpdatingTable true unless a caller
     * clears it. Parsed JSON without the key also leaves it true.
     */
    @SerializedName("allowUpdatingTable") var allowUpdatingTable: Boolean = true
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SetBrightness> {
        override fun createFromParcel(parcel: Parcel): SetBrightness {
            parcel.readInt()
            return SetBrightness()
        }

        override fun newArray(size: Int): Array<SetBrightness?> {
            return arrayOfNulls(size)
        }
    }
}
