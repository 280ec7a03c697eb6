/*
 * Command carrying red, green and blue values plus the allowUpdatingTable flag. Its type defaults
 * to SetColor, and parceling keeps only a marker int.
 */
package com.nordelia.viva.iot.awsiot.messages

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SetColor : Command() {
    /**
     * Each channel travels under its own JSON key and starts at 0. A message built in code
     * therefore sends black until the channels are set.
     */
    @SerializedName("blue") var blue: Int = 0
    @SerializedName("green") var green: Int = 0
    @SerializedName("red") var red: Int = 0
    @SerializedName("allowUpdatingTable") var allowUpdatingTable: Boolean = true
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SetColor> {
        override fun createFromParcel(parcel: Parcel): SetColor {
            parcel.readInt()
            return SetColor()
        }

        override fun newArray(size: Int): Array<SetColor?> {
            return arrayOfNulls(size)
        }
    }
}
