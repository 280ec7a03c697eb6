/*
 * Binds a flat list of connected-device records to rows that show hostname, MAC and IPv4 address.
 * A null list gives zero items, so RecyclerView calls onBindViewHolder only when devices is
 * non-null and position is within its size.
 */
package app.zte

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.iot.awsiot.messages.ZteModemConnectedDevicesDetails

class ZteDeviceAdapter(
    private val devices: List<ZteModemConnectedDevicesDetails>?
) : RecyclerView.Adapter<ZteDeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val hostnameView: AppCompatTextView = view.findViewById(R.id.zte_device_hostname)
        val macView: AppCompatTextView = view.findViewById(R.id.zte_device_mac)
        val ipView: AppCompatTextView = view.findViewById(R.id.zte_device_ip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_options_zte, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        with(devices!![position]) {
            holder.hostnameView.text =
                if (hostname.isEmpty()) {
                    java.lang.String.format(
                        holder.hostnameView.context.getString(R.string.optionZTE_unknown_device),
                        position
                    )
                } else hostname
            // The MAC is inserted into a localized format string, while the IPv4 label on the next
            // line is a fixed literal.
            holder.macView.text =
                java.lang.String.format(
                    holder.macView.context.getString(R.string.optionZTE_mac),
                    mac
                )
            holder.ipView.text = "IPV4: $ip"
        }
    }

    /**
     * Null devices maps to 0; otherwise count() equals the list size.
     */
    override fun getItemCount() = this.devices?.count() ?: 0
}
