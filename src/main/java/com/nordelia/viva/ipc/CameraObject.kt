/*
 * Backend record of one camera. IPCRepository keeps the cameras whose product is A218 and reads
 * their SDK credentials through the accessors below.
 */
package com.nordelia.viva.ipc

class CameraObject (
        val id: String,
        val created: String,
        val disconnectedSince: String?,
        val lastModified: String,
        val customerId: String,
        val gatewayId: String,
        val serial: String,
        val label: String,
        val recordHome: Boolean,
        val recordAway: Boolean,
        val privacyMode: Boolean,
        val privacyAdultOnly: Boolean,
        val orientation: String,
        val motionNotification: Boolean,
        val configVersion: String,
        val port: String,
        val type: String,
        val disabled: Boolean,
        val lowQualityStream: Boolean,
        val product: String,
        val extraProperties: ExtraProperties?,
        val width: Double,
        val height: Double,
        val nodeAddress: String,
        val led: Boolean,
        val `protected`: Boolean,
        val partitionKey: String,
        val sortKey: String
) {
    /**
     * Response shape holding the cameras array that getA218Cameras filters.
     */
    class Info(val cameras: Array<CameraObject>)

    /**
     * Each accessor returns an empty string when extraProperties or the field is null.
     */
    fun ipcId() = extraProperties?.devId ?: ""
    fun mac() = extraProperties?.mac ?: ""
    fun p2pId() = extraProperties?.p2pId ?: ""
    fun p2pPwd() = extraProperties?.p2pPwd ?: ""
    fun userId() = extraProperties?.userId ?: ""
}
