/*
 * Builds a RecyclerView list of alarm cards from the shared AlarmState.instance and keeps it in
 * step with state callbacks. The list holds a status card, then at most one timer, recharge or
 * purchase card, then one card per lock. Each SecurityView callback either does nothing or posts a
 * rebuild to the main looper. A rebuild snapshots the old rows, builds new ones from AlarmState
 * and lets DiffUtil dispatch the changes. An empty list is shown as one placeholder row of view
 * type 5. The view holders write user choices back into their items and AlarmState, and pass
 * purchase, activate and lock actions to the optional securityView.
 */
package com.nordelia.viva.security

import com.nordelia.viva.security.AlarmState2 as AlarmStatus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import brand.BrandConfig
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import app.util.AppUtils as PreferenceUtils

/**
 * The adapter is itself a SecurityView, so it can receive state callbacks. Card actions go to
 * securityView instead, and because it may be null those calls are skipped when it is absent.
 */
class AlarmAdapter(private val securityView: SecurityView?) : RecyclerView.Adapter<AlarmAdapter.ItemViewHolder<out AlarmAdapter.AlarmItem>>(), SecurityView {
    /**
     * Replaced as a whole by refresh, never edited in place; while it is empty the adapter reports
     * the placeholder row.
     */
    private var items = arrayListOf<AlarmItem>()

    private fun refresh() {
        // A snapshot of the rows on screen, taken before items is reassigned, so the diff has the
        // previous list to compare against.
        val oldItems = ArrayList(items)
        val newItems = buildItems()
        // items must be swapped before dispatchUpdatesTo, because the notify calls it issues make
        // RecyclerView read getItemCount and bind from the new list.
        newItems.also { items = it }.let { ItemDiffCallback(oldItems, it) }.let { DiffUtil.calculateDiff(it) }.dispatchUpdatesTo(this)
    }

    private fun scheduleRefresh() {
        // Posting to the main looper lets callbacks from any thread rebuild on the UI thread,
        // where RecyclerView must be changed; each call posts its own refresh, so a burst of
        // callbacks rebuilds once per call.
        Handler(Looper.getMainLooper()).post { refresh() }
    }

    /**
     * Compares two snapshots for DiffUtil, using the same one-row rule for empty lists that
     * getItemCount uses.
     */
    inner class ItemDiffCallback(private val oldItems: ArrayList<AlarmItem>, private val newItems: ArrayList<AlarmItem>) : DiffUtil.Callback() {
        // An empty list is the one placeholder row that getItemCount reports.
        override fun getOldListSize() = if (oldItems.isEmpty()) 1 else oldItems.size

        /**
         * Example: going from no items to three gives old size 1 and new size 3; areItemsTheSame
         * is false for the placeholder at position 0, so DiffUtil removes it and inserts three
         * rows.
         */
        override fun getNewListSize() = if (newItems.isEmpty()) 1 else newItems.size

        /**
         * Identity is the view type alone, so two lock cards at the same positions count as the
         * same item. The size checks keep the placeholder's position from throwing.
         */
        override fun areItemsTheSame(oldPosition: Int, newPosition: Int) = oldItems.size > oldPosition && newItems.size > newPosition && oldItems[oldPosition].viewType == newItems[newPosition].viewType

        /**
         * Besides the type, flagged and enabled are compared; StatusItem, TimerItem and LockItem
         * add their own fields, and other types compare nothing more.
         */
        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            // Example: a LockItem whose locked changes from true to false keeps its identity but
            // fails here, so DiffUtil reports a change and that row is rebound.
            return oldItems.size > oldPosition &&
                    newItems.size > newPosition &&
                    oldItems[oldPosition].viewType == newItems[newPosition].viewType &&
                    oldItems[oldPosition].flagged == newItems[newPosition].flagged &&
                    oldItems[oldPosition].enabled == newItems[newPosition].enabled &&
                    when (val old = oldItems[oldPosition]) {
                        is StatusItem -> (newItems[newPosition] as? StatusItem)?.let { old.value == it.value } ?: false
                        is TimerItem -> (newItems[newPosition] as? TimerItem)?.let { old.minutes == it.minutes } ?: false
                        is LockItem -> (newItems[newPosition] as? LockItem)?.let { old.lockId == it.lockId && old.label == it.label && old.hasSensor == it.hasSensor && old.locked == it.locked && old.unlatch == it.unlatch } ?: false
                        else -> true
                    }
        }
    }

    /**
     * Rows come in display order. The status card and at most one subscription card are added only
     * when initStatus is not NO_ALARM, and lock cards are added in every mode. Each item's enabled
     * is the inverse of state.loading, so all cards turn disabled together.
     */
    private fun buildItems() = arrayListOf<AlarmItem>().apply {
        val state = AlarmState.instance
        if (state.initStatus != AlarmMode.NO_ALARM) {
            // The status card is flagged only when a wallet exists and insurance is enabled; bind
            // passes this to the activate and partial switches.
            add(StatusItem(
                    when (state.alarmStatus) {
                        AlarmStatus.ARMED -> SecurityAnswer.YES
                        AlarmStatus.DISARMED -> SecurityAnswer.NO
                        else -> SecurityAnswer.YES_NO
                    },
                    state.hasWallet() && state.isInsuranceEnabled,
                    enabled = !state.loading))
            if (state.activationState == SubscriptionState.ACTIVE) {
                // With an active subscription, a positive balance shows the timer card and a zero
                // or negative balance shows the recharge card.
                if (state.balance > 0) {
                    add(TimerItem(state.getAlarmMinutes(), state.isInsuranceEnabled, !state.loading))
                } else {
                    add(RechargeItem(enabled = !state.loading))
                }
            } else if (state.activationState == SubscriptionState.PURCHASE) {
                // PURCHASE shows the purchase card; any other activation state adds no
                // subscription card.
                add(PurchaseItem(enabled = !state.loading))
            }
        }
        state.locks.forEach {
            // hasSensor is true for a door with a sensor or a door opener, and a null isOpened
            // counts as not flagged.
            add(LockItem(it.lockId, it.label, it.doorHasSensor || it.isDoorOpener, it.locked, it.unlatch, it.isOpened
                    ?: false, enabled = !state.loading))
        }
    }

    // View type 5 is the placeholder card shown while there are no items
    override fun getItemViewType(position: Int) = if (items.isEmpty()) 5 else items[position].viewType

    override fun onBindViewHolder(holder: ItemViewHolder<out AlarmItem>, position: Int) {
        // While items is empty RecyclerView still binds the placeholder at position 0; this guard
        // skips it, since the placeholder has no model.
        if (!items.isEmpty() && position < items.size) {
            holder.bind(items[position])
        }
    }

    /**
     * The cases follow the viewType values set by the AlarmItem subclasses: 0 status, 1 purchase,
     * 2 timer, 3 recharge, 4 lock and 5 placeholder. Unknown types fall back to a status card
     * without the partial switch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<out AlarmItem> = when (viewType) {
        // The partial layout is chosen from AlarmState when the holder is inflated, so a later
        // change of initStatus affects only holders created after it.
        0 -> AlarmCardViewHolder(parent, AlarmState.instance.initStatus == AlarmMode.ALARM_WITH_PARTIAL)
        1 -> ActivateInsuranceViewHolder(parent)
        2 -> EnableInsuranceViewHolder(parent)
        3 -> RechargeInsuranceViewHolder(parent)
        4 -> UnlockDoorsViewHolder(parent)
        5 -> DefaultViewHolder(parent)
        else -> AlarmCardViewHolder(parent)
    }

    override fun onRefresh() {
        onInit()
    }

    override fun onLoading() {
        onInit()
    }

    /**
     * onRefresh, onLoading, onDismiss, showContent, hideContent, setAlarmEnabled, onRetry and
     * onBack all end here. None of their arguments is used; each schedules a full rebuild from
     * AlarmState.
     */
    override fun onInit() {
        scheduleRefresh()
    }

    /**
     * onPurchase, onActivate and setLoadingVisible neither rebuild nor touch any row.
     */
    override fun onPurchase() {
    }

    override fun onActivate() {
    }

    override fun onDismiss() {
        onInit()
    }

    override fun setLoadingVisible(isVisible: Boolean) {
    }

    override fun showContent() {
        onInit()
    }

    override fun hideContent() {
        onInit()
    }

    /**
     * showDialog and showMessage do nothing here; the lock holder calls them on securityView, not
     * on this adapter.
     */
    override fun showDialog(lockId: String, isUnLatch: Boolean) {
    }

    override fun showMessage(lockId: String) {
    }

    override fun setAlarmEnabled(enabled: Boolean) {
        onInit()
    }

    override fun onRetry() {
        onInit()

    }

    override fun onBack() {
        onInit()
    }

    /**
     * Returns 1 for an empty list, so getItemViewType can show the placeholder row.
     */
    override fun getItemCount() = if (items.isEmpty()) 1 else items.size

    /**
     * viewType selects the holder in onCreateViewHolder and is the diff identity. flagged is var
     * because holders write user toggles back into it.
     */
    abstract class AlarmItem(val viewType: Int, var flagged: Boolean, val enabled: Boolean)

    class StatusItem(var value: SecurityAnswer, flagged: Boolean, enabled: Boolean) : AlarmItem(0, flagged, enabled)

    class PurchaseItem(flagged: Boolean = false, enabled: Boolean = true) : AlarmItem(1, flagged, enabled)

    class TimerItem(val minutes: Int, flagged: Boolean, enabled: Boolean) : AlarmItem(2, flagged, enabled)

    class RechargeItem(flagged: Boolean = false, enabled: Boolean = true) : AlarmItem(3, flagged, enabled)

    /**
     * locked is var because UnlockDoorsViewHolder flips it on click, before any rebuild.
     */
    class LockItem(val lockId: String, val label: String, val hasSensor: Boolean, var locked: Boolean, val unlatch: Boolean, flagged: Boolean, enabled: Boolean) : AlarmItem(4, flagged, enabled)

    /**
     * item holds the last model bound. bind takes the base type, so each subclass checks the
     * concrete class itself and ignores anything else.
     */
    abstract class ItemViewHolder<T: AlarmItem>(parent: View) : RecyclerView.ViewHolder(parent) {
        protected var item: T? = null
        abstract fun bind(model: AlarmItem)
    }

    /**
     * switchPartial is looked up null-safely throughout, so the same holder works with either
     * layout.
     */
    inner class AlarmCardViewHolder(parent: ViewGroup, withPartial: Boolean = false, private val group: AlarmSwitchGroup = AlarmSwitchGroup()) : ItemViewHolder<StatusItem>(LayoutInflater.from(parent.context).inflate(if (withPartial) R.layout.card_alarm_with_partial else R.layout.card_alarm_no_partial, parent, false)), AlarmSwitchListener {

        /**
         * All switches join one AlarmSwitchGroup and report to onSwitchChanged. loadingOverlay
         * turns touches into clicks that show the refreshing toast, and bind makes it visible only
         * while the item is disabled, so taps during loading give that toast.
         */
        init {
            group.addSwitch(itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchActivate))
            group.addSwitch(itemView.findViewById<AlarmSwitchView>(ResourceIds.switchDeactivate))
            itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchPartial)?.also {
                group.addSwitch(it)
            }
            itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchActivate).apply {
                setOnSwitchedListener(this@AlarmCardViewHolder)
            }
            itemView.findViewById<AlarmSwitchView>(ResourceIds.switchDeactivate).apply {
                setOnSwitchedListener(this@AlarmCardViewHolder)
            }
            itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchPartial)?.run {
                setOnSwitchedListener(this@AlarmCardViewHolder)
            }
            itemView.findViewById<View>(ResourceIds.loadingOverlay).also {
                it.setOnTouchListener { view, motionEvent -> handleTouch(view, motionEvent)}
                it.setOnClickListener{ view -> handleHelpClick(view)}
            }
        }

        /**
         * Only a switch turning on is handled. Its id is matched against each switch, and both the
         * bound item and the shared alarmStatus are updated; for example, checking
         * switchDeactivate sets value NO and status DISARMED. No rebuild is scheduled here.
         */
        override fun onSwitchChanged(view: AlarmSwitchView, checked: Boolean) {
            if (checked) {
                when {
                    view.id == itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchActivate).id -> {
                        item?.value = SecurityAnswer.YES
                        AlarmState.instance.alarmStatus = AlarmStatus.ARMED
                    }
                    view.id == itemView.findViewById<AlarmSwitchView>(ResourceIds.switchDeactivate).id -> {
                        item?.value = SecurityAnswer.NO
                        AlarmState.instance.alarmStatus = AlarmStatus.DISARMED
                    }
                    else -> {
                        itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchPartial)?.let {
                            if (view.id == it.id) {
                                item?.value = SecurityAnswer.YES_NO
                                AlarmState.instance.alarmStatus = AlarmStatus.PARTIALLY_ARMED
                            }
                        }
                    }
                }
            }
        }

        /**
         * Exactly one switch ends up selected for a given value. flagged goes only to the activate
         * and partial switches, and the overlay shows while the item is disabled.
         */
        override fun bind(model: AlarmItem) {
            if (model is StatusItem) {
                item = model
                itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchActivate).apply {
                    isSelected = model.value == SecurityAnswer.YES
                }
                itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchPartial)?.apply {
                    isSelected = model.value == SecurityAnswer.YES_NO
                }
                itemView.findViewById<AlarmSwitchView>(ResourceIds.switchDeactivate).apply {
                    isSelected = model.value == SecurityAnswer.NO
                }
                itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchActivate).setIsFlagged(model.flagged)
                itemView.findViewById<InsuranceSwitchView>(ResourceIds.switchPartial)?.setIsFlagged(model.flagged)

                itemView.findViewById<View>(ResourceIds.loadingOverlay).also {
                    it.visibility = if (model.enabled) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }
            }
        }

        /**
         * Consumes the touch and hands it to the overlay's click listener via performClick.
         */
        private fun handleTouch(view: View?, event: MotionEvent?): Boolean {
            view?.performClick()
            return true
        }

        private fun handleHelpClick(view: View) {
            showRefreshingToast(this.itemView.context)
        }
    }

    /**
     * The placeholder card for view type 5. Its texts are formatted once, at creation, with the
     * app name BrandConfig gives for the stored PartnerBrand preference. The optional button opens
     * the brand help page with ACTION_VIEW. bind has nothing to update.
     */
    inner class DefaultViewHolder(parent: ViewGroup) : ItemViewHolder<PurchaseItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_default, parent, false)) {
        init {
            itemView.findViewById<AppCompatTextView>(ResourceIds.tvDefaultText).let {
                parent.context.apply { it.text = String.format(this.getString(R.string.alarm_default_text), BrandConfig.getAppName(PreferenceUtils.loadPreference(this, "PartnerBrand"))) }
            }
            itemView.findViewById<AppCompatTextView>(ResourceIds.btnDefault)?.let {
                parent.context.apply {
                    it.text = String.format(this.getString(R.string.alarm_btn_default_text), BrandConfig.getAppName(PreferenceUtils.loadPreference(this, "PartnerBrand")))
                }
                it.setOnClickListener {
                    parent.context.apply {
                        val partner = PreferenceUtils.loadPreference(this, "PartnerBrand")
                        val customerId = PreferenceUtils.loadPreference(this, "CustomerId")
                        // The help URL from BrandConfig is used as a format string, with the
                        // stored CustomerId passed as its argument before the result is parsed.
                        val uri = Uri.parse(String.format(BrandConfig.getHelpUrl(partner), customerId))
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                }
            }
        }

        override fun bind(model: AlarmItem) {

        }

    }

    inner class ActivateInsuranceViewHolder(parent: ViewGroup) : ItemViewHolder<PurchaseItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_activate_insurance, parent, false)) {

        init {
            itemView.findViewById<AppCompatTextView>(ResourceIds.btnAction).also {
                it.setOnClickListener{ view -> handleClick(view)}
            }
        }

        /**
         * An enabled purchase card calls onPurchase on securityView. A disabled card, or one not
         * yet bound (item still null), shows the refreshing toast instead.
         */
        private fun handleClick(it: View?) {
            when {
                item?.enabled == true -> {
                    securityView?.onPurchase()
                }
                else -> {
                    showRefreshingToast(this.itemView.context)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is PurchaseItem) {
                item = model
                itemView.context?.apply {
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvTitle).text = getString(R.string.einsurance_activate_title)
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvSubtitle).text = getString(R.string.einsurance_activate_subtitle)
                    itemView.findViewById<AppCompatTextView>(ResourceIds.btnAction).text = getString(R.string.einsurance_activate_button)
                }
            }
        }

    }

    /**
     * Reuses the activate-insurance layout with recharge texts; its button calls onActivate when
     * the item is enabled.
     */
    inner class RechargeInsuranceViewHolder(parent: ViewGroup) : ItemViewHolder<RechargeItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_activate_insurance, parent, false)) {

        init {
            itemView.findViewById<AppCompatTextView>(ResourceIds.btnAction).also {
                it.setOnClickListener{ view -> handleClick(view)}
            }
        }

        private fun handleClick(it: View?) {
            when {
                item?.enabled == true -> {
                    securityView?.onActivate()
                }
                else -> {
                    showRefreshingToast(this.itemView.context)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is RechargeItem) {
                item = model
                itemView.context?.apply {
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvTitle).text = getString(R.string.einsurance_recharge_title)
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvSubtitle).text = getString(R.string.einsurance_recharge_subtitle)
                    itemView.findViewById<AppCompatTextView>(ResourceIds.btnAction).text = getString(R.string.einsurance_recharge_button)
                }
            }
        }
    }

    inner class EnableInsuranceViewHolder(parent: ViewGroup) : ItemViewHolder<TimerItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_enable_insurance, parent, false)), CompoundButton.OnCheckedChangeListener {

        init {
            itemView.findViewById<ImageButton>(ResourceIds.btnRecharge).also {
                it.setOnClickListener{ view -> handleClick(view)}
            }
        }

        /**
         * The recharge button on the timer card also routes to onActivate, under the same enabled
         * check as the other cards.
         */
        private fun handleClick(it: View?) {
            when {
                item?.enabled == true -> {
                    securityView?.onActivate()
                }
                else -> {
                    showRefreshingToast(this.itemView.context)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is TimerItem) {
                itemView.findViewById<SwitchCompat>(ResourceIds.switchInsurance).also {
                    // The listener is removed before isChecked is set, so rebinding a recycled
                    // view does not fire onCheckedChanged and write the model's value back into
                    // AlarmState; it is attached again after.
                    it.setOnCheckedChangeListener(null)
                }
                item = model
                itemView.context?.apply {
                    // einsurance_remaining_time is formatted with the minute count, e.g. a
                    // TimerItem built with 45 minutes fills in 45.
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvRemainingTime).text = String.format(getString(R.string.einsurance_remaining_time), model.minutes)
                    itemView.findViewById<SwitchCompat>(ResourceIds.switchInsurance).apply {
                        isChecked = model.flagged
                        isEnabled = model.enabled
                    }.also {
                        it.setOnCheckedChangeListener(this@EnableInsuranceViewHolder)
                    }
                }
            }
        }

        /**
         * Toggles go straight to the bound item and to AlarmState.isInsuranceEnabled without a
         * rebuild; the status card's flagged is derived from that flag on the next rebuild.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            item?.flagged = isChecked
            AlarmState.instance.isInsuranceEnabled = isChecked
        }
    }

    inner class UnlockDoorsViewHolder(parent: ViewGroup) : ItemViewHolder<LockItem>(LayoutInflater.from(parent.context).inflate(R.layout.card_alarm_unlock_doors, parent, false)) {
        init {
            itemView.findViewById<ImageButton>(ResourceIds.btnLock).also {
                it.setOnClickListener{ view -> handleClick(view)}
            }
        }

        /**
         * On an enabled card, a locked door asks securityView for the dialog, passing its unlatch
         * flag, and an unlocked door asks for the message. Then locked is flipped on the item, the
         * button and the subtitle at once. A later rebuild takes locked from AlarmState again.
         */
        private fun handleClick(view: View) {
            item?.let {
                if (it.enabled) {
                    if (it.locked) {
                        securityView?.showDialog(it.lockId, it.unlatch)
                    } else {
                        securityView?.showMessage(it.lockId)
                    }
                    val locked = !it.locked
                    it.locked = locked
                    view.isSelected = locked
                    itemView.findViewById<AppCompatTextView>(ResourceIds.tvSubtitle).apply {
                        updateSubtitle(this, itemView.context, it.hasSensor, locked)
                    }
                } else {
                    showRefreshingToast(this.itemView.context)
                }
            }
        }

        override fun bind(model: AlarmItem) {
            if (model is LockItem) {
                item = model
                itemView.findViewById<AppCompatTextView>(ResourceIds.tvTitle).apply {
                    text = model.label
                }
                itemView.findViewById<AppCompatTextView>(ResourceIds.tvSubtitle).apply {
                    updateSubtitle(this, itemView.context, model.hasSensor, model.locked)
                }
                itemView.findViewById<ImageButton>(ResourceIds.btnLock).apply {
                    isSelected = model.locked
                }

            }
        }

        /**
         * Example: hasSensor true and locked true gives push_to_unlock, while hasSensor false and
         * locked false falls to the else branch, unlocked.
         */
        private fun updateSubtitle(subtitle: AppCompatTextView, context: Context, hasSensor: Boolean, locked: Boolean) {
            subtitle.setText(
                    context.getString(
                            when {
                                (hasSensor && locked) -> {
                                    R.string.security_lock_push_to_unlock
                                }
                                (hasSensor && !locked) -> {
                                    R.string.security_lock_push_to_lock
                                }
                                (!hasSensor && locked) -> {
                                    R.string.security_lock_locked
                                }
                                else -> {
                                    R.string.security_lock_unlocked
                                }
                            }
                    )
            )
        }
    }
}
