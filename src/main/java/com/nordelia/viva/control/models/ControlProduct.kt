/*
 * Wraps the list of Device entries held under the control property.
 */
package com.nordelia.viva.control.models

import com.nordelia.viva.models.gateway.Device
import java.util.ArrayList

data class ControlProduct(
		val control: ArrayList<Device>
)
