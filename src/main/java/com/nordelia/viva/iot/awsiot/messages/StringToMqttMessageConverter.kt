/*
 * Builds a typed message from JSON text by reflection: the type key names a class in this package,
 * and Gson fills an instance of that class. Two kinds get a second pass. A CommandResult has its
 * nested command rebuilt as its own concrete class, and a BusDeviceStates has each events entry
 * rebuilt from that entry's type key. Any exception inside the try yields null.
 */
package com.nordelia.viva.iot.awsiot.messages

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.internal.LinkedTreeMap

class StringToMqttMessageConverter {
    private val gson: Gson = Gson()

    private val typeString: String = "type"
    private val commandString: String = "command"

    /**
     * The trailing dot lets a type be appended as it is, so SetTilt becomes
     * com.nordelia.viva.iot.awsiot.messages.SetTilt.
     */
    private val packageName: String = "com.nordelia.viva.iot.awsiot.messages."

    fun convert(message: String): MqttMessage? {
        // This step and the type read run before the try, so text that fails to parse throws to
        // the caller instead of returning null.
        val jsonObject = gson.fromJson(message, JsonObject::class.java)

        val type = gson.fromJson(jsonObject.get(typeString), String::class.java)
        try {
            val messageClazz = Class.forName(packageName + type)
            val mqttMessage = gson.fromJson(message, messageClazz) as MqttMessage
            if (jsonObject.has(commandString) && mqttMessage is CommandResult) {
                // The nested object is read as Command only to learn its type; it is then parsed
                // again as that class.
                val commandTypeStringClass = gson.fromJson(jsonObject.get(commandString), Command::class.java)
                val c = Class.forName(packageName + commandTypeStringClass.type)
                mqttMessage.command = gson.fromJson(jsonObject.get(commandString), c) as MqttMessage
            }
            if (mqttMessage is BusDeviceStates) {
                val events: MutableList<Any> = mutableListOf()
                mqttMessage.events.forEach {
                    try {
                        // An entry whose type names no class is dropped, and the rest are kept.
                        // For example, [{type:TiltReport,tilt:40},{type:X}] becomes one
                        // TiltReport. Any other failure escapes to the outer catch and nulls the
                        // whole message.
                        val clazz = Class.forName(packageName + (it as LinkedTreeMap<*, *>).get("type"))
                        val parsedObject = gson.fromJson(gson.toJsonTree(it).asJsonObject, clazz)
                        events.add(parsedObject)
                    } catch (e: ClassNotFoundException) {
                        // Type not found!
                    }
                }
                mqttMessage.events = events
            }
            return mqttMessage
        } catch (e: Exception) {
            return null
        }
    }
}
