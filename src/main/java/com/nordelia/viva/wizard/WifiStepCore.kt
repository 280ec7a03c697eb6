/*
 * Drives a Wi-Fi selection step on behalf of a StepFragment. A RecyclerView lists AP entries, and
 * tapping one records it as the selection and moves the fragment to START with the password title.
 * collectData begins a collection round: it shows the refresh spinner, sets the fragment's
 * callback-required flag and calls the collectDataInternal hook, which subclasses fill in. setData
 * replaces the shown list. setupView wires the list, keyboard handling and pull-to-refresh into
 * these paths.
 */
package com.nordelia.viva.wizard

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.lge.AP
import app.util.showText

open class WifiStepCore(fragment: StepFragment) : StepCore(fragment) {

    inner class WifiAdapter : RecyclerView.Adapter<WifiVH>() {
        /**
         * Set only by selectItemAt with a valid position; setData does not reset it.
         */
        private var lastSelectedItem: AP? = null
        private var list: List<AP> = emptyList()


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiVH {
            return WifiVH(
                LayoutInflater.from(parent.context).inflate(R.layout.card_wifi_result, parent, false)
            )
        }

        override fun onBindViewHolder(holder: WifiVH, position: Int) {
            holder.bind(list[position])
        }

        override fun getItemCount(): Int {
            return list.size
        }

        fun getSelectedItem(): AP? {
            return lastSelectedItem
        }

        fun selectItemAt(position: Int) {
            runMain {
                // getOrNull gives null for an out-of-range position, and the return then leaves
                // the previous selection and state untouched; for example, position 5 on a 3-item
                // list does nothing.
                lastSelectedItem = list.getOrNull(position) ?: return@runMain
                // A valid tap moves the fragment to START, titled with the password prompt.
                fragment.transition(
                    StepFragment.State.START, fragment.getString(R.string.lgstep_wifi_password_title)
                )
            }
        }

        fun setData(scanResults: List<AP>) {
            runMain {
                list = scanResults
                // The whole list is replaced, so a full data-set change is signalled rather than
                // per-item updates.
                notifyDataSetChanged()
            }
        }
    }

    inner class WifiVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // NO_POSITION comes back while the holder is not bound to an adapter item, for
                // example during removal, so such clicks are ignored.
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    adapter.selectItemAt(position)
                }
            }
        }

        fun bind(result: AP) {
            itemView.findViewById<TextView>(ResourceIds.tvSsid).text = result.ssid
        }
    }

    internal val adapter = WifiAdapter()

    internal fun collectData() {
        fragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipe_container)?.isRefreshing = true
        // The scanning message appears only while the list is empty; results already shown stay
        // visible during a refresh.
        if (adapter.itemCount == 0) {
            fragment.view?.findViewById<TextView>(R.id.tvMessage)?.showText(fragment.getString(R.string.lgstep_wifi_init))
        }
        // The flag is set before the hook runs, so a result produced by collectDataInternal finds
        // it already set.
        fragment.setCallbackRequired(true)
        collectDataInternal()
    }

    /**
     * Empty by default; overrides perform the actual data collection.
     */
    open fun collectDataInternal() {
    }

    override fun getLayout(): Int = R.layout.fragment_lg_wifi

    @SuppressLint("ClickableViewAccessibility")
    override fun setupView(view: View) {
        super.setupView(view)
        val editText = view.findViewById<EditText>(R.id.etPassword)
        // Touches on the root view hide the keyboard, and returning true consumes them.
        view.setOnTouchListener { _, _ ->
            (view.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                hideSoftInputFromWindow(editText.windowToken, 0)
            }
            return@setOnTouchListener true
        }
        view.findViewById<RecyclerView>(R.id.wifiRecycler)?.apply {
            adapter = this@WifiStepCore.adapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        // Tapping the hint moves focus to the password field and asks for the keyboard.
        view.findViewById<TextView>(R.id.tvHint)?.setOnClickListener {
            editText?.requestFocus()
            (it.context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.apply {
                showSoftInput(editText, 0)
            }
        }
        // Pull-to-refresh reruns collectData, which shows the spinner again and sets the callback
        // flag again.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_container).setOnRefreshListener {
            collectData()
        }
    }
}
