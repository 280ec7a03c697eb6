/*
 * Ties a product id and title to its ProductInfo and parcels them together.
 */
package com.nordelia.viva.devices.models

import android.os.Parcel
import android.os.Parcelable

data class SupportedProduct(
    val id: String,
    val info: ProductInfo,
    val productTitle: String
) : Parcelable {
    /**
     * The nested info is written inline without a class marker, so it is read back directly
     * through ProductInfo.CREATOR, between the id and the title.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        ProductInfo.CREATOR.createFromParcel(parcel),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        info.writeToParcel(parcel, flags)
        parcel.writeString(productTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SupportedProduct> {
        override fun createFromParcel(parcel: Parcel): SupportedProduct {
            return SupportedProduct(parcel)
        }

        override fun newArray(size: Int): Array<SupportedProduct?> {
            return arrayOfNulls(size)
        }
    }
}
