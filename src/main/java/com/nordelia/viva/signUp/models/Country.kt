package com.nordelia.viva.signUp.models

// Representation of a country
class Country (
        var countryCode: String,
        var countryName: String
)
