/*
 * Holds a product's description texts, shop link and category names, and carries them between
 * Android components as a Parcelable.
 */
package com.nordelia.viva.devices.models

import android.os.Parcel
import android.os.Parcelable

data class ProductInfo(
    val productDescription: String,
    val webshopLink: String,
    val webshopDescription: String,
    val categories: ArrayList<String>
) : Parcelable {
    /**
     * Reads the fields in the exact order writeToParcel writes them; a changed order misassigns
     * the strings, and the !! throws if a null is read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productDescription)
        parcel.writeString(webshopLink)
        parcel.writeString(webshopDescription)
        parcel.writeStringList(categories)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProductInfo> {
        override fun createFromParcel(parcel: Parcel): ProductInfo {
            return ProductInfo(parcel)
        }

        override fun newArray(size: Int): Array<ProductInfo?> {
            return arrayOfNulls(size)
        }
    }
}
