package com.nordelia.viva.models.gateway

/** The page's device list, as Gson reads it into one type. */
class DeviceList : ArrayList<Device>()
