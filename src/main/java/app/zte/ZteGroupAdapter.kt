/*
 * Shows devices in groups, where each row is a group title above its own nested RecyclerView
 * filled by a ZteDeviceAdapter. Rows follow the LinkedHashMap's insertion order, and a null map
 * gives no rows.
 */
package app.zte

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.iot.awsiot.messages.ZteModemConnectedDevicesDetails

class ZteGroupAdapter(private val groups: LinkedHashMap<String, List<ZteModemConnectedDevicesDetails>>?) : RecyclerView.Adapter<ZteGroupAdapter.GroupViewHolder>() {

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleView: AppCompatTextView = view.findViewById(R.id.zte_header_title)
        val recyclerView: RecyclerView = view.findViewById(R.id.zte_header_recycler)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_header_options_zte, parent, false)
        return GroupViewHolder(view)
    }

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {

        // The keys are copied into a list on every bind so that the position can index them in
        // insertion order. For example, with keys A then B, position 1 shows B.
        val keysList = groups!!.keys.toList()
        val keyString = keysList[position]
        holder.titleView.text = keyString
        // Each bind installs a fresh layout manager and a new child adapter, so a recycled holder
        // never keeps showing the previous group's devices.
        holder.recyclerView.layoutManager = LinearLayoutManager(holder.recyclerView.context)
        holder.recyclerView.adapter = ZteDeviceAdapter(groups[keyString])
    }

    override fun getItemCount() = this.groups?.count() ?: 0
}
