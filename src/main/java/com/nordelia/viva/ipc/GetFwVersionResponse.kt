/*
 * getUnupgradedCameras compares each camera's fwVersion against fwNumber from this reply.
 */
package com.nordelia.viva.ipc

class GetFwVersionResponse(
        val fwName: String,
        val fwNumber: String
)
