/*
 * Gson deserializer that builds a CallingCode from a JSON object, taking its "value" string and
 * splitting its "data-codes" string on commas.
 */
package com.nordelia.viva.signUp.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class CallingCodeDeserializer : JsonDeserializer<CallingCode> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CallingCode {
        val json = json as JsonObject

        val value = json.get("value").asString
        // No trimming is done: "1, 2" yields "1" and " 2", and an empty string yields one empty
        // entry.
        val dataCodes =
                json.get("data-codes").asString.split(",")

        return CallingCode(value, dataCodes)
    }
}
