/*
 * Shows a list of events in a RecyclerView where at most one row is expanded at a time. setItems
 * swaps the list and lets DiffUtil, through DiffUtilCallback, dispatch the row changes;
 * onBindViewHolder hands each event to EventLogVH.bind, which fills the row and calls setupExpand
 * to show or hide its detail views. All holders share two pieces of adapter state: expandedLog,
 * the sourceId of the open row, and resolvingList, the sourceIds whose action is still running, so
 * their buttons stay disabled across rebinds. The item decoration is added on attach and removed
 * on detach, and draws warning backgrounds, row dividers and a vertical timeline around each icon.
 */
package com.nordelia.viva.events

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

internal class EventLogAdapter : RecyclerView.Adapter<EventLogAdapter.EventLogVH>() {

    /**
     * Backing list, read by position in onBindViewHolder and in the decoration; setItems replaces
     * its contents in place rather than assigning a new list.
     */
    val items = ArrayList<Event>()
    /**
     * sourceIds whose action is in progress: an id is added on a button click and removed in
     * either listener callback, and a row bound while its id is present gets a disabled button.
     */
    private val resolvingList = ArrayList<String>()
    /**
     * sourceId of the single expanded row, or null when none is open; setItems clears it so a new
     * list starts collapsed.
     */
    private var expandedLog: String? = null
    /**
     * Draws in onDraw, so beneath the child views: for each visible child, first a warning fill,
     * then a divider, then for non-warning rows the timeline segments and, for Info rows, the info
     * icon.
     */
    val itemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Looked up again on each draw pass; if it comes back null, the divider and timeline
            // draws become no-ops.
            val dividerDrawable = ContextCompat.getDrawable(parent.context, R.drawable.menu_separator)
            // Converts dp to pixels: at density 2.0 the 1dp line is 2 px and the 6dp gap is 12 px.
            val density = parent.context.resources.displayMetrics.density
            for (view in parent.children) {
                val pos = parent.getChildAdapterPosition(view)
                // A child that is being removed or is not yet bound has no adapter position; the
                // return ends drawing for this child and every later one in this pass.
                if (pos == RecyclerView.NO_POSITION) {
                    return
                }

                val isWarning = items[pos] is Warning
                val isNotification = items[pos] is Info

                if (parent.adapter?.itemCount != null && pos < parent.adapter!!.itemCount) {

                    // Warning dividers span the full width; other dividers start at the title's
                    // left edge so they don't cross the timeline column, or at 0 if there is no
                    // title view.
                    val left = if (isWarning) 0 else view.findViewById<LinearLayoutCompat>(R.id.event_log_title)?.left ?: 0
                    // The divider is the bottom 1dp strip of the row, from top to view.bottom.
                    val top = view.bottom - (1 * density).toInt()
                    val right = view.right
                    val bottom = view.bottom

                    if (isWarning) {
                        val warningColor = ContextCompat.getColor(parent.context, R.color.log_warning_background)
                        val backgroundDrawable = ColorDrawable(warningColor)
                        // Fills the whole row before the divider is drawn, so the divider stays
                        // visible on top of the fill.
                        backgroundDrawable.setBounds(0, view.top, view.right, view.bottom)
                        backgroundDrawable.draw(c)
                    }

                    // Draw separator for every item except the last one
                    if (parent.adapter?.itemCount != null && pos != parent.adapter!!.itemCount - 1) {
                        dividerDrawable?.let {
                            it.setBounds(left, top, right, bottom)
                            it.draw(c)
                        }
                    }
                }

                // Draw the timeline line above and below the icon of non-warning items
                if (!isWarning) {
                    val logIcon = view.findViewById<ImageView>(R.id.ivIcon)
                    logIcon?.let { icon ->
                        val iconLeft = view.left + icon.left
                        val iconTop = view.top + icon.top
                        // The 1dp line is centred on the icon: for an icon at x 100 with width 48
                        // at density 2.0, it runs from x 124 to 126.
                        val separatorLeft = iconLeft + (icon.width / 2)
                        val separatorRight = separatorLeft + (1 * density).toInt()
                        // Regular rows leave a 6dp gap between the line and the icon; Info rows
                        // use -2 px, so the line reaches 2 px into the icon area.
                        val separatorMargin = if (isNotification) -2 else (6 * density).toInt()

                        val topSeparatorTop = view.top
                        // The top segment runs from the row top to the gap above the icon, and the
                        // bottom one from the gap below it to the row bottom, so consecutive rows
                        // form one continuous line.
                        val topSeparatorBottom = iconTop - separatorMargin

                        val bottomSeparatorTop = iconTop + icon.height + separatorMargin
                        val bottomSeparatorBottom = view.bottom

                        dividerDrawable?.let {
                            it.setBounds(separatorLeft, topSeparatorTop, separatorRight, topSeparatorBottom)
                            it.draw(c)
                        }
                        dividerDrawable?.let {
                            it.setBounds(separatorLeft, bottomSeparatorTop, separatorRight, bottomSeparatorBottom)
                            it.draw(c)
                        }

                        // Draw icon separately with proper size and margin
                        if (isNotification) {
                            // bind hides ivIcon for the info icon, so the info icon is drawn here
                            // instead, inset within ivIcon's bounds.
                            val iconDrawable = ContextCompat.getDrawable(parent.context, R.drawable.log_info)

                            iconDrawable?.let {
                                val margin = (8 * density).toInt() // Increase this value to make icon smaller
                                // With an 8dp inset at density 2.0, a 48 px icon area draws a 16
                                // px square, since 48 minus 2 × 16 is 16.
                                val drawLeft = iconLeft + margin
                                val drawRight = iconLeft + icon.width - margin
                                val drawTop = iconTop + margin
                                val drawBottom = iconTop + icon.height - margin

                                it.setBounds(drawLeft, drawTop, drawRight, drawBottom)
                                it.draw(c)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // itemDecoration is a single field instance, so this add and the remove in
        // onDetachedFromRecyclerView act on the same object.
        recyclerView.addItemDecoration(itemDecoration)
        // With no item animator, notifyItemChanged on expand or collapse rebinds the row in place
        // with no change animation.
        recyclerView.itemAnimator = null
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeItemDecoration(itemDecoration)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    internal fun setItems(data: ArrayList<Event>) {
        // Clearing the expanded id makes every row of the new list bind collapsed.
        expandedLog = null
        // The old contents must be copied first because items itself is cleared and refilled
        // before the diff runs.
        val oldList = ArrayList(this.items)
        this.items.clear()
        this.items.addAll(data)
        // The diff is computed synchronously on the calling thread, then its inserts, removals,
        // moves and changes are dispatched to this adapter.
        DiffUtil.calculateDiff(DiffUtilCallback(oldList, this.items)).dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: EventLogVH, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same layout, and its id doubles as the view type so
        // onCreateViewHolder can inflate viewType directly.
        return R.layout.card_event_log
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventLogVH {
        val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return EventLogVH(itemView)
    }

    /**
     * Holds one row; as an inner class it reads and writes the adapter's expandedLog,
     * resolvingList and items.
     */
    inner class EventLogVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private var mLog: Event? = null
        fun bind(log: Event) {

            // Removes a listener that an earlier bind of this recycled view may have left on the
            // expand arrow.
            itemView.findViewById<ImageView>(R.id.event_log_expand)?.setOnClickListener(null)

            mLog = log
            if (mLog != null) {
                itemView.findViewById<ImageView>(R.id.ivIcon)?.apply {
                    // Info rows keep the icon's space but hide the icon, because the decoration
                    // draws the info icon itself.
                    visibility = if (log.iconId == R.drawable.log_info) View.INVISIBLE else View.VISIBLE
                    setImageDrawable(
                        ContextCompat.getDrawable(itemView.context, log.iconId)
                    )
                }
                itemView.findViewById<ImageView>(R.id.ivSubIcon)?.apply {
                    // The sub icon shows only for Security events with a non-null activationUid;
                    // Intrusion events get the accent drawable.
                    visibility = if (mLog is Security && (mLog as Security).activationUid != null) View.VISIBLE else View.GONE
                    if (mLog is Security) {
                        val drawableResource = if (mLog is Intrusion) {
                            R.drawable.log_ns_on_accent
                        } else {
                            R.drawable.log_ns_on
                        }
                        setImageDrawable(
                            ContextCompat.getDrawable(itemView.context, drawableResource)
                        )
                    } else {
                        // Clearing the image stops a recycled row from showing the previous
                        // event's sub icon.
                        setImageDrawable(null)
                    }
                }
                itemView.findViewById<LinearLayoutCompat>(R.id.event_log_title).also { titleView ->
                    titleView.findViewById<AppCompatTextView>(R.id.event_log_title_text).text = log.title
                    titleView.findViewById<AppCompatTextView>(R.id.event_log_title_date).text = log.textDate
                }
                setupExpand(log)
                // A tap anywhere in the expand area goes to onClick.
                itemView.findViewById<View>(R.id.event_log_expand_area)?.setOnClickListener(this)
            }
        }

        override fun onClick(v: View) {
            if (mLog == null) {
                return
            }

            // Tapping the open row collapses it; tapping any other row opens it and collapses the
            // one open before. expandedLog changes at once, while the notifyItemChanged calls are
            // posted to the main looper and run as a later message, not inside the click dispatch.
            if (expandedLog == mLog!!.sourceId) {
                expandedLog = null

                // The position is found by sourceId in items, not taken from the holder, and the
                // first match wins.
                var indexExpanded = -1
                for ((index, log) in items.withIndex()) {
                    if (log.sourceId == mLog!!.sourceId) {
                        indexExpanded = index
                        break
                    }
                }

                Handler(Looper.getMainLooper()).post {
                    if (indexExpanded >= 0) {
                        notifyItemChanged(indexExpanded)
                    }

                }
            } else {
                val oldExpanded = expandedLog
                expandedLog = mLog!!.sourceId

                var indexExpanded = -1
                var indexOldExpanded = -1
                for ((index, log) in items.withIndex()) {
                    // Both positions are found in one pass, and each keeps its first match.
                    if (indexExpanded < 0 && log.sourceId == mLog!!.sourceId) {
                        indexExpanded = index
                    }

                    if (indexOldExpanded < 0 && log.sourceId == oldExpanded) {
                        indexOldExpanded = index
                    }
                }

                Handler(Looper.getMainLooper()).post {
                    // The old row rebinds collapsed and the new row expanded; an index of -1 means
                    // no row in items has that id, so no update is sent for it.
                    if (indexOldExpanded >= 0) {
                        notifyItemChanged(indexOldExpanded)
                    }

                    if (indexExpanded >= 0) {
                        notifyItemChanged(indexExpanded)
                    }

                }
            }

        }

        private fun supportsReasonLabel(log: Event): Boolean {
            // The reason label is allowed for Info events and for Security events whose
            // isNeosurance is false.
            return (log is Info) || (log is Security && !log.isNeosurance)
        }

        private fun setupExpand(event: Event) {
            val action = event.action
            val reason = event.reason
            // A row is expandable when it has a non-empty reason or an action; otherwise the else
            // branch hides every detail view.
            if (!reason.isNullOrEmpty() || action != null) {
                val isExpanded = event.sourceId == expandedLog

                itemView.findViewById<ImageView>(R.id.event_log_expand)?.also {
                    it.visibility = View.VISIBLE
                    // Flipping the arrow vertically makes it point the other way while the row is
                    // open.
                    it.scaleY = if (isExpanded) -1f else 1f
                }

                itemView.findViewById<View>(R.id.event_log_expand_area)?.visibility = View.VISIBLE

                itemView.findViewById<AppCompatTextView>(R.id.event_log_reason_label)?.also {
                    it.visibility = if (supportsReasonLabel(event) && isExpanded && !reason.isNullOrEmpty()) View.VISIBLE else View.GONE
                }

                itemView.findViewById<AppCompatTextView>(R.id.event_log_reason)?.also {
                    it.visibility =  if (isExpanded && !reason.isNullOrEmpty()) View.VISIBLE else View.GONE
                    it.text = reason
                }

                itemView.findViewById<IntrusionRowView>(R.id.event_log_insurance)?.also {
                    it.visibility = if (isExpanded && event is Intrusion && event.insuranceText != null) View.VISIBLE else View.GONE
                    // The text is set even when the row is hidden, and to null for events that are
                    // not Intrusion, so a recycled row doesn't keep old text.
                    it.setText(if (event is Intrusion) event.insuranceText else null)
                }

                itemView.findViewById<IntrusionRowView>(R.id.event_log_alarm)?.also {
                    it.visibility = if (isExpanded && event is Intrusion && event.alarmText != null) View.VISIBLE else View.GONE
                    it.setText(if (event is Intrusion) event.alarmText else null)
                }

                itemView.findViewById<AppCompatTextView>(R.id.action)?.also {
                    if (isExpanded && action != null) {
                        it.visibility = View.VISIBLE
                        it.setText(action.label)
                        it.setTextColor(ContextCompat.getColor(itemView.context, action.buttonStyle.buttonTextColor))
                        it.setBackgroundResource(action.buttonStyle.buttonBackground)
                        // A rebound row keeps its button disabled while this event's action is
                        // still in resolvingList.
                        it.isEnabled = !resolvingList.contains(event.sourceId)

                        it.setOnClickListener {
                            // Disabling the button at once means further taps do nothing until one
                            // of the callbacks re-enables it.
                            it.isEnabled = false
                            resolvingList.add(event.sourceId)

                            action.performAction(itemView.context, object : ActionListener {
                                override fun onSuccess(context: Context) {
                                    // Both callbacks re-enable the button and remove the id, so
                                    // later binds of this event enable it again; only the failure
                                    // path also shows a toast.
                                    it.isEnabled = true
                                    resolvingList.remove(event.sourceId)
                                }

                                override fun onFailure(context: Context) {
                                    it.isEnabled = true
                                    resolvingList.remove(event.sourceId)
                                    Toast.makeText(context, context.getString(R.string.general_error_message), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    } else {
                        // Clearing the text and listener stops a recycled row from firing an
                        // earlier event's action.
                        it.visibility = View.GONE
                        it.text = null
                        it.setOnClickListener(null)
                    }
                }

                itemView.findViewById<AppCompatTextView>(R.id.verifying)?.also {
                    // The verifying label shows only for an expanded Security event whose
                    // isClaimed is true.
                    it.visibility = if (isExpanded && event is Security && event.isClaimed) View.VISIBLE else View.GONE
                }

            } else {
                // Hiding the expand area as well means taps in it no longer reach onClick.
                itemView.findViewById<ImageView>(R.id.event_log_expand)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.event_log_expand_area)?.visibility = View.GONE
                itemView.findViewById<AppCompatTextView>(R.id.event_log_reason_label)?.visibility = View.GONE

                itemView.findViewById<AppCompatTextView>(R.id.event_log_reason)?.also {
                    it.visibility = View.GONE
                    it.text = null
                }

                itemView.findViewById<IntrusionRowView>(R.id.event_log_insurance)?.also {
                    it.visibility = View.GONE
                }

                itemView.findViewById<IntrusionRowView>(R.id.event_log_alarm)?.also {
                    it.visibility = View.GONE
                }

                itemView.findViewById<AppCompatTextView>(R.id.action)?.also {
                    it.visibility = View.GONE
                }

                itemView.findViewById<AppCompatTextView>(R.id.verifying)?.also {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Compares the snapshot with the new list for setItems; rows count as the same item when their
     * sourceId matches.
     */
    internal inner class DiffUtilCallback(
        private val oldItems: ArrayList<Event>,
        private val newItems: ArrayList<Event>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldItems.size
        }

        override fun getNewListSize(): Int {
            return newItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Positions outside either list count as different items instead of throwing.
            if (!(oldItems.size > oldItemPosition && newItems.size > newItemPosition)) {
                return false
            }

            return oldItems[oldItemPosition].sourceId == newItems[newItemPosition].sourceId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            if (!(oldItems.size > oldItemPosition && newItems.size > newItemPosition)) {
                return false
            }

            val oldItem = oldItems[oldItemPosition]
            val newItem = newItems[newItemPosition]

            return oldItem.sourceId == newItem.sourceId &&
                    oldItem.date == newItem.date &&
                    oldItem.title == newItem.title &&
                    oldItem.reason == newItem.reason &&
                    oldItem is Intrusion && newItem is Intrusion  &&
                    oldItem.activationUid == newItem.activationUid
        }
    }
}
