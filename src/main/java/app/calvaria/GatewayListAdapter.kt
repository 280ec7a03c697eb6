/*
 * Binds the gateway list into RecyclerView cells and reports taps back to a listener. The adapter
 * creates holders and forwards each position to GatewayViewHolder.bind, which picks the label and
 * subtitle for that entry. A tap first stores the gateway id under "lastGatewaySelected" in
 * "GatewayPrefs", then calls the listener, which CalvaRiaFragment implements.
 */
package app.calvaria

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.calvaria.models.CalvaRiaObj

class GatewayListAdapter(
        private val gatewayList: List<CalvaRiaObj>,
        private val itemClick: GatewayClickListener
) : RecyclerView.Adapter<GatewayListAdapter.GatewayViewHolder>() {
    /**
     * Receives the tapped adapter position and that gateway's id.
     */
    interface GatewayClickListener {
        fun onGatewaySelected(position: Int, gatewayId: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GatewayViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_gateway_items, parent, false)
        return GatewayViewHolder(view, itemClick)
    }

    override fun onBindViewHolder(holder: GatewayViewHolder, position: Int) {
        holder.bind(gatewayList, position)
    }

    override fun getItemCount(): Int {
        return gatewayList.size
    }

    class GatewayViewHolder(
        itemView: View, private val itemClick: GatewayClickListener
    ) :
            RecyclerView.ViewHolder(itemView) {
        private val gatewayLabel: AppCompatTextView = itemView.findViewById(R.id.gateway_label)
        private val gatewaySublabel: AppCompatTextView = itemView.findViewById(R.id.gateway_sublabel)

        fun bind(gateways: List<CalvaRiaObj>, position: Int) {
            // A label equal to the server's placeholder string is replaced by the name saved under
            // "gatewayLabel" in "GetGatewayLabel", or by the default gateway title when nothing is
            // saved.
            if (gateways[position].label.equals(itemView.context.getString(R.string.gateway_title_received_from_server))) {
                val sharedPreferences: SharedPreferences = itemView.context.getSharedPreferences("GetGatewayLabel", Context.MODE_PRIVATE)
                // The default "" sends an unset key to the default-title branch.
                val gLabel = sharedPreferences.getString("gatewayLabel", "")
                if (gLabel!!.isNotEmpty()) {
                    gatewayLabel.text = gLabel
                } else {
                    gatewayLabel.text = itemView.context.getString(R.string.gateway_title)
                }
            } else {
                gatewayLabel.text = gateways[position].label
            }
            // Own gateways get a fixed subtitle. External ones name the inviter, or use a no-name
            // subtitle when invitedBy is an empty string.
            if (!gateways[position].external) {
                gatewaySublabel.text = itemView.resources.getString(R.string.your_gateway_cell_subtitle)
            } else if (gateways[position].external) {
                if (gateways[position].invitedBy != "") {
                    gatewaySublabel.text =
                            String.format(
                                    itemView.resources.getString(R.string.invited_gateway_cell_subtitle),
                                    gateways[position].invitedBy
                            )
                } else {
                    gatewaySublabel.text = itemView.context.getString(R.string.invited_gateway_empty_name_cell_subtitle)
                }

            }

            // The listener is reattached on every bind, so a recycled view reports its current
            // entry.
            itemView.setOnClickListener { view: View ->
                onCellClicked(gateways, position, view)
            }
        }

        private fun onCellClicked(gateways: List<CalvaRiaObj>, position: Int, view: View) {
            val sharedPreferences: SharedPreferences = gatewayLabel.context.getSharedPreferences("GatewayPrefs", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("lastGatewaySelected", gateways[position].gatewayId)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply()

            // bindingAdapterPosition is read at tap time, so the listener gets the holder's
            // current position rather than the one captured at bind.
            itemClick.onGatewaySelected(bindingAdapterPosition, gateways[bindingAdapterPosition].gatewayId)
        }
    }
}
