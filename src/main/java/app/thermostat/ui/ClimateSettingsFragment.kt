/*
 * Shows thermostat settings in a bottom drawer as one of three lists: a summary of the current
 * climate mode, fan speed and swing, a list of climate modes, or a list of fan speeds. open reads
 * the zone and current values from the argument bundle and stores them in fields. showOptions then
 * fills the single adapter with the list picked by "deepness". Taps on summary rows swap the
 * adapter's contents in place, picking a mode or speed reports it to the DeviceActions listener
 * and closes the drawer, and the swing switch reports each toggle. The populate methods use
 * mAdapter, which is set only in onViewCreated, so the view must exist before open fills it.
 */
package app.thermostat.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.BottomDrawerFragment
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.ThermoControl
import com.nordelia.viva.thermostat.models.ThermoStatus
import app.util2.putSectionsFirst

class ClimateSettingsFragment : BottomDrawerFragment() {
    /**
     * When true, tapping the fan summary row does nothing. It is changed only through
     * setFanLocked.
     */
    private var fanLocked = false

    /**
     * A null mode or speed hides its summary row. A null swing shows the switch off, because only
     * ON counts as checked.
     */
    private var mCurrentMode: ClimateMode? = null
    private var mCurrentSpeed: FanSpeed? = null
    private var currentSwing: ThermoStatus? = null

    /**
     * These hold enum constant names as strings, and every list item is rebuilt through valueOf.
     * Any name that is not a constant throws there. They are assigned in showOptions, so no
     * populate method can run before it.
     */
    private lateinit var mSupportedModes: Array<String>
    private lateinit var mSupportedSpeeds: Array<String>
    private lateinit var mSupportedSwingModes: Array<String>

    private lateinit var mAdapter: OptionAdapter

    override fun open(args: Bundle, listener: DeviceActions): Boolean {
        // A missing or wrong-typed "thermoZone" throws here, because this cast is not caught like
        // the three values below.
        val thermoZone = args.getSerializable("thermoZone") as ThermoControl
        var mode: ClimateMode?
        var fan: FanSpeed?
        var swing: ThermoStatus?

        try {
            // A missing key or a name matching no constant makes valueOf throw, and the catch
            // turns that into null.
            mode = ClimateMode.valueOf(args.getString("mode", ""))
        } catch (e: Exception) {
            mode = null
        }

        try {
            fan = FanSpeed.valueOf(args.getString("fan", ""))
        } catch (e: Exception) {
            fan = null
        }

        try {
            swing = ThermoStatus.valueOf(args.getString("swing", ""))
        } catch (e: Exception) {
            swing = null
        }

        // getInt returns 0 for a missing "deepness", which selects the summary list.
        showOptions(thermoZone, mode, fan, swing, args.getInt("deepness"))
        // The options are filled before the superclass opens the drawer, and its result is
        // returned unchanged.
        return super.open(args, listener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAdapter = OptionAdapter()
        // A new adapter comes with each view. onDestroyView detaches it so the old RecyclerView no
        // longer holds this inner adapter, which refers back to the fragment.
        requireView().findViewById<RecyclerView>(R.id.optionsList).adapter = mAdapter
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.optionsList)?.adapter = null
        super.onDestroyView()
    }

    fun isFanLocked(): Boolean {
        return fanLocked
    }

    fun setFanLocked(locked: Boolean) {
        this.fanLocked = locked
    }

    /**
     * Rows are added in a fixed order: climate, fan, swing. Each summary row carries a
     * pre-resolved title and value string rather than the enum itself.
     */
    private fun populateMainOptions() {
        val options = ArrayList<Option>()

        if (mSupportedModes.isNotEmpty() && mCurrentMode != null) {
            val title = getString(R.string.ac_settings_climate_title)
            val value = getString(mCurrentMode!!.labelId)
            options.add(ValueOption(title, value))
        }

        if (mSupportedSpeeds.isNotEmpty() && mCurrentSpeed != null) {
            val title = getString(R.string.ac_settings_fan_title)
            val value = getString(mCurrentSpeed!!.labelId)
            options.add(ValueOption(title, value))
        }

        // The swing row appears only when the zone lists both the ON and OFF names, since the
        // switch can only send those two values.
        if (mSupportedSwingModes.contains(ThermoStatus.ON.name) && mSupportedSwingModes.contains(ThermoStatus.OFF.name)) {
            options.add(SwingOption(currentSwing == ThermoStatus.ON))
        }

        mAdapter.updateItems(options)
    }

    /**
     * Climate rows keep the order of supportedClimateModes under one section header. The checked
     * row is the one equal to mCurrentMode, and no row is checked when that is null.
     */
    private fun populateClimateOptions() {
        val options = arrayListOf<Option>(SectionOption(getString(R.string.ac_settings_climate_title)))
        for (mode in mSupportedModes) {
            options.add(ClimateOption(
                mode = ClimateMode.valueOf(mode),
                checked = ClimateMode.valueOf(mode) == mCurrentMode
            ))
        }

        mAdapter.updateItems(options)
    }

    /**
     * Unlike climate modes, fan speeds are sorted by their displayed label.
     */
    private fun populateFanOptions() {
        val options = arrayListOf<Option>(SectionOption(getString(R.string.ac_settings_fan_title)))
        for (mode in mSupportedSpeeds) {
            options.add(FanOption(
                speed = FanSpeed.valueOf(mode),
                checked = FanSpeed.valueOf(mode) == mCurrentSpeed
            ))
        }

        // With only the section header there is nothing to sort. Otherwise the header's title is
        // compared too. For example, labels High, Low and Medium with header Fan sort as Fan,
        // High, Low, Medium, so the header can land among the speeds before putSectionsFirst runs.
        if (options.size > 1) {
            options.sortWith(object : Comparator<Option> {
                override fun compare(o1: Option, o2: Option): Int {
                    return compareValues(
                        o1.getTitle(requireContext()),
                        o2.getTitle(requireContext())
                    )
                }
            })
        }

        options.putSectionsFirst()
        mAdapter.updateItems(options)
    }

    private fun showOptions(
        thermoZone: ThermoControl,
        currentMode: ClimateMode?,
        currentSpeed: FanSpeed?,
        currentSwing: ThermoStatus?,
        deepness: Int
    ) {
        this.mCurrentMode = currentMode
        this.mCurrentSpeed = currentSpeed
        this.currentSwing = currentSwing

        mSupportedModes = thermoZone.supportedClimateModes
        mSupportedSpeeds = thermoZone.supportedFanModes
        mSupportedSwingModes = thermoZone.supportedSwingModes

        // 1 selects the climate list, 2 the fan list, and any other value the summary.
        when (deepness) {
            1 -> {
                populateClimateOptions()
            }
            2 -> {
                populateFanOptions()
            }
            else -> {
                populateMainOptions()
            }
        }
    }

    /**
     * The default values let the Factory build a throwaway instance just to read its layout id.
     */
    internal class ClimateOption(
        private val mode: ClimateMode = ClimateMode.HEAT,
        private var checked: Boolean = false
    ) : Option() {
        override fun getTitle(context: Context): String {
            return context.getString(mode.labelId)
        }

        /**
         * Option does not declare a layout method, so each subclass has its own. ClimateOption and
         * FanOption share the same card layout.
         */
        fun getLayoutRes(): Int {
            return R.layout.card_option_climate
        }

        override fun isChecked(): Boolean {
            return checked
        }

        fun getMode(): ClimateMode {
            return mode
        }

        fun setChecked(value: Boolean) {
            checked = value
        }
    }

    internal class FanOption(
        private val speed: FanSpeed = FanSpeed.LOW,
        private var checked: Boolean = false
    ) : Option() {
        override fun getTitle(context: Context): String {
            return context.getString(speed.labelId)
        }

        fun getLayoutRes(): Int {
            return R.layout.card_option_climate
        }

        override fun isChecked(): Boolean {
            return checked
        }

        fun getSpeed(): FanSpeed {
            return speed
        }

        fun setChecked(value: Boolean) {
            checked = value
        }
    }

    /**
     * toggle flips the stored state and returns the new value, which the click handler copies onto
     * the switch.
     */
    internal class SwingOption(private var checked: Boolean = false) : Option() {
        fun toggle(): Boolean {
            checked = !checked
            return isChecked()
        }

        override fun getTitle(context: Context): String {
            return context.getString(R.string.ac_settings_swing_title)
        }

        fun getLayoutRes(): Int {
            return R.layout.card_option_swing
        }

        override fun isChecked(): Boolean {
            return checked
        }
    }

    /**
     * Option supplies an empty subtitle and an unchecked state by default. bind writes these into
     * whichever of the matching views a layout contains.
     */
    internal abstract class Option {
        abstract fun getTitle(context: Context): String

        open fun getSubtitle(context: Context): String {
            return ""
        }

        open fun isChecked(): Boolean {
            return false
        }
    }

    internal class ValueOption(
        private val optionTitle: String = "",
        private val selectedOption: String = ""
    ) : Option() {
        override fun getTitle(context: Context): String {
            return optionTitle
        }

        override fun getSubtitle(context: Context): String {
            return selectedOption
        }

        fun getLayoutRes(): Int {
            return R.layout.card_option_base
        }
    }

    internal class SectionOption(private val optionTitle: String = "") : Option() {
        override fun getTitle(context: Context): String {
            return optionTitle
        }

        fun getLayoutRes(): Int {
            return R.layout.card_option_section
        }
    }

    internal class BaseViewHolder(view: View) : OptionViewHolder(view)
    internal class SectionViewHolder(view: View) : OptionViewHolder(view)
    internal class ClimateViewHolder(view: View) : OptionViewHolder(view)
    internal class FanViewHolder(view: View) : OptionViewHolder(view)
    internal class SwingViewHolder(view: View) : OptionViewHolder(view)

    /**
     * The subclasses add nothing. Binding depends only on which view ids the inflated layout has.
     */
    internal abstract class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            val factory = Factory()
        }

        class Factory {
            /**
             * The viewType numbers must match getItemViewType: 1 section, 2 climate, 3 fan, 4
             * swing, and any other value is a value row. Every row, section headers included, gets
             * the adapter as its click listener.
             */
            fun create(viewType: Int, inflater: LayoutInflater, parent: ViewGroup, listener: View.OnClickListener): OptionViewHolder {
                val view = inflater.inflate(when (viewType) {
                    1 -> SectionOption().getLayoutRes()
                    2 -> ClimateOption().getLayoutRes()
                    3 -> FanOption().getLayoutRes()
                    4 -> SwingOption().getLayoutRes()
                    else -> ValueOption().getLayoutRes()
                }, parent, false).also {
                    it.setOnClickListener(listener)
                }

                return when (viewType) {
                    1 -> SectionViewHolder(view)
                    2 -> ClimateViewHolder(view)
                    3 -> FanViewHolder(view)
                    4 -> SwingViewHolder(view)
                    else -> BaseViewHolder(view)
                }
            }
        }

        /**
         * Each lookup is null-safe, so a layout without a title, subtitle, radio button or switch
         * simply skips that field.
         */
        fun bind(option: Option) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_title)?.let {
                it.text = option.getTitle(itemView.context)
            }

            itemView.findViewById<AppCompatTextView>(R.id.tv_subtitle)?.let {
                it.text = option.getSubtitle(itemView.context)
            }

            itemView.findViewById<RadioButton>(R.id.radio_button)?.isChecked = option.isChecked()

            itemView.findViewById<Switch>(R.id.toggle_swing)?.isChecked = option.isChecked()
        }
    }

    internal inner class OptionAdapter : RecyclerView.Adapter<OptionViewHolder>(), View.OnClickListener {
        private val data = ArrayList<Option>()

        override fun onClick(v: View?) {
            v?.let {
                // The row is found from the clicked view's holder, and its adapter position
                // indexes data.
                val holder = requireView().findViewById<RecyclerView>(R.id.optionsList).findContainingViewHolder(it)!!
                val current = data[holder.absoluteAdapterPosition]

                // Summary rows are told apart only by comparing their title with the two resource
                // strings. A click on a section row or any other row matches no branch and does
                // nothing.
                if (current is ValueOption) {
                    if (current.getTitle(context!!) == getString(R.string.ac_settings_climate_title)) {
                        populateClimateOptions()
                    } else if (current.getTitle(context!!) == getString(R.string.ac_settings_fan_title)) {
                        // A locked fan returns before the list changes, so the drawer stays on the
                        // summary.
                        if (isFanLocked()) return

                        populateFanOptions()
                    }
                } else if (current is ClimateOption) {
                    // The previously checked row is found by its type, as the fan rows are sorted
                    // by title and the current mode may be unknown.
                    data.filterIsInstance<ClimateOption>().forEach { it.setChecked(false) }

                    current.setChecked(true)
                    mCurrentMode = current.getMode()

                    // Every row is rebound so the radio button of the previously checked mode
                    // clears before the drawer hides.
                    notifyDataSetChanged()

                    getListener()?.selectClimateMode(mCurrentMode!!.name)

                    hideDrawer()
                } else if (current is FanOption) {
                    data.filterIsInstance<FanOption>().forEach { it.setChecked(false) }

                    current.setChecked(true)
                    mCurrentSpeed = current.getSpeed()

                    notifyDataSetChanged()

                    getListener()?.setFanMode(mCurrentSpeed!!.name)

                    hideDrawer()
                } else if (current is SwingOption) {
                    // The model is flipped and the switch set directly, without rebinding, and the
                    // drawer stays open.
                    it.findViewById<Switch>(R.id.toggle_swing)?.let { toggle ->
                        toggle.isChecked = current.toggle()
                    }

                    // The listener receives the constant name for the new state, ON or OFF.
                    getListener()?.setSwingMode((if (current.isChecked()) ThermoStatus.ON else ThermoStatus.OFF).name)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder.factory.create(viewType, LayoutInflater.from(parent.context), parent, this)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            holder.bind(data[position])
        }

        /**
         * These numbers are the viewType values the Factory maps back to layouts and holders.
         */
        override fun getItemViewType(position: Int): Int {
            val item = data[position]

            return if (item is SectionOption) {
                1
            } else if (item is ClimateOption) {
                2
            } else if (item is FanOption) {
                3
            } else if (item is SwingOption) {
                4
            } else {
                0
            }
        }

        override fun getItemCount(): Int {
            return data.size
        }

        /**
         * Option and its shown subclasses do not override equals, so areItemsTheSame compares
         * identity. Each populate call builds new objects, so old and new rows never match, and
         * the diff removes every old row and inserts every new one.
         */
        inner class OptionDiffCallback(private val oldOptions: ArrayList<Option>, private val newOptions: ArrayList<Option>) : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldOptions.size
            }

            override fun getNewListSize(): Int {
                return newOptions.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldOptions[oldItemPosition] == newOptions[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val source = oldOptions[oldItemPosition]
                val update = newOptions[newItemPosition]

                // A row counts as unchanged only if its class, title and subtitle all match. The
                // checked state is not compared.
                return source::class == update::class
                        && source.getTitle(context!!) == update.getTitle(context!!)
                        && source.getSubtitle(context!!) == update.getSubtitle(context!!)
            }
        }

        /**
         * The old rows are copied before data is cleared. Without the copy, the callback would
         * compare the new list with itself and dispatch no changes.
         */
        fun updateItems(newData: ArrayList<Option>) {
            val oldItems = ArrayList<Option>()
            oldItems.addAll(data)

            data.clear()
            data.addAll(newData)

            // The diff is computed synchronously on the calling thread, then applied to this
            // adapter.
            val result = DiffUtil.calculateDiff(OptionDiffCallback(oldItems, data))
            result.dispatchUpdatesTo(this)
        }
    }
}
