/*
 * Holds a title, features and description; only description may be null.
 */
package com.nordelia.viva.payment.models

class MetadataPlan(
    val title: String,
    val features: String,
    val description: String?,
)
