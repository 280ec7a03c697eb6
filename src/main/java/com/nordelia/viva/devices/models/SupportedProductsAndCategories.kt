/*
 * Groups category names with supported products in one plain, non-parcelable holder.
 */
package com.nordelia.viva.devices.models

class SupportedProductsAndCategories(
    val categories: ArrayList<String>,
    val products: ArrayList<SupportedProduct>
)
