/*
 * Holds a gateway product's control mode, optional key, colour model and type list, tells which
 * control mode or type it has, and moves it through an Android Parcel. writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.nordelia.viva.models.gateway

import android.os.Parcel
import android.os.Parcelable

data class Product(val control: String,
                   val key: String?,
                   val colourModel: ColorModel?,
                   val types: ArrayList<String>?): Parcelable {
    fun isOnOff(): Boolean {
        return control == "ON_OFF"
    }
    fun isAutoLock(): Boolean {
        return control == "AUTO_LOCK"
    }
    fun isLock(): Boolean {
        return control == "LOCK"
    }

    /**
     * Returns true as soon as any entry in types equals "LIGHT"; a null or empty list gives false.
     */
    fun isLight(): Boolean {
        types?.forEach {
            when (it) {
                "LIGHT" -> {
                    return true
                }

            }
        }

        return false
    }

    companion object CREATOR : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel): Product {
            // Reads fields in the order writeToParcel writes them; a null control string makes the
            // !! throw.
            return Product(parcel.readString()!!,
                    parcel.readString(),
                    parcel.readInt().let {
                        // A 0 flag marks a null colour model, so nothing more is read for it.
                        if (it == 0) {
                            null
                        } else {
                            ColorModel.CREATOR.createFromParcel(parcel)
                        }
                    },
                    parcel.createStringArrayList())
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(control)
        out.writeString(key)
        if (colourModel == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            colourModel.writeToParcel(out, flags)
        }
        out.writeStringList(types)
    }
}
