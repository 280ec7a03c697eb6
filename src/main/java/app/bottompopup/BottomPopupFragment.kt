/*
 * Shows a bottom drawer list whose rule row appears only when the MQTT rules-engine query answers
 * "true". `open` starts that query, and its callback either fills the adapter and calls the base
 * `open`, or refreshes the listener and hides the drawer. `onViewCreated` must run before that
 * callback because it creates the adapter.
 */
package app.bottompopup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import app.mqtt.commands.MqttCommandSender
import app.ui.BottomDrawerFragment
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

/**
 * Bottom popup offering to add a device and, when available, to make a rule.
 */
class BottomPopupFragment : BottomDrawerFragment() {

    /**
     * Assigned in `onViewCreated`; reading it before then, as `onSelectionResult` does, throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var mAdapter: OptionAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mAdapter = OptionAdapter()
        requireView().findViewById<RecyclerView>(ResourceIds.popupOptionsList).adapter = mAdapter
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // With the listener null, the safe calls in row clicks do nothing until a new listener
            // is set.
            setListener(null)
        }
    }

    class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: AppCompatTextView = view.findViewById(R.id.popup_row_title)
    }

    inner class OptionAdapter : RecyclerView.Adapter<OptionViewHolder>() {
        /**
         * Starts with the add-device row alone, so only position 0 can be clicked until `setItems`
         * adds the rule row.
         */
        private var items = arrayListOf(getString(R.string.control_screen_add_device))

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.title.text = items[position]
            holder.itemView.setOnClickListener { view ->
                when (position) {
                    0 -> {
                        getListener()?.onRefresh()
                        hideDrawer()
                    }
                    1 -> {
                        getListener()?.openRulesEngine()
                        hideDrawer()
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.card_bottom_popup, parent, false)
            )

        override fun getItemCount(): Int = items.size

        fun setItems(newItems: ArrayList<String>) {
            items = newItems
        }
    }

    override fun open(bundle: Bundle, listener: DeviceActions): Boolean {
        MqttCommandSender.getRulesEngineAllowed { result ->
            onSelectionResult(bundle, listener, result)
        }
        // Returns true at once, before the query answers; whether the drawer actually opens is
        // decided in the callback.
        return true
    }

    private fun onSelectionResult(bundle: Bundle, listener: DeviceActions, result: String) {
        // Any other string, such as "false", takes the refresh-and-hide branch.
        if (result == "true") {
            mAdapter.apply {
                setItems(arrayListOf(
                    getString(R.string.control_screen_add_device),
                    getString(R.string.control_screen_make_rule)
                ))
            }
            // `setItems` only swaps the list, so this call is what makes the view show both rows.
            mAdapter.notifyDataSetChanged()
            super@BottomPopupFragment.open(bundle, listener)
        } else {
            listener.onRefresh()
            getDrawerView()?.hide()
        }
    }

    companion object
}
