package com.nordelia.viva.signUp.models

// Representation of a calling code
class CallingCode(var value:String, var dataCodes: List<String>)
