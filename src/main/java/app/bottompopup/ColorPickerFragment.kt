/*
 * A bottom drawer that sets one device's colour and brightness. Each choice is sent over MQTT to
 * the node address when MQTT is enabled, or through the app path by device id otherwise, and is
 * then reported to the drawer's listener. open() stores the arguments before the drawer shows.
 * onShowConstraints then lays out the views and picks a mode from colored and colorNumber: three
 * white swatches, a free colour wheel, or brightness alone. When the opening transition ends, the
 * listener is cleared and the bottom navigation is shown again.
 */
package app.bottompopup

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.capabilities.Capabilities
import app.mqtt.commands.MqttCommandSender
import app.ui.BottomDrawerFragment
import androidx.transition.Transition
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds.CONTROL_RECYCLER
import com.nordelia.viva.ResourceIds.control_buttons
import com.nordelia.viva.ResourceIds.control_color_picker_wrapper
import com.nordelia.viva.control.models.ControlStateColor
import com.skydoves.colorpickerview.ColorPickerView

class ColorPickerFragment : BottomDrawerFragment() {

    /**
     * Written only by open(); it is empty when the argument is missing, and keys app-path commands
     * and listener calls.
     */
    var deviceId: String = ""
        private set
    /**
     * Brightness as text from the arguments, parsed when the drawer is shown; null there gives 50.
     */
    private var sliderValue: String? = null
    /**
     * Target address for the MQTT commands; empty when the argument is missing.
     */
    var nodeAddress: String = ""
        private set
    /**
     * Swatch colours as ARGB ints, matched by index with colorNames; they are non-null only in
     * three-swatch mode, and the adapter's item count follows their size.
     */
    private var colors: List<Int>? = null
    private var colorNames: List<String>? = null
    /**
     * Starts true, but open() sets it to false whenever the argument is absent.
     */
    var colored: Boolean = true
        private set
    /**
     * Bundle.getInt gives 0 for a missing key, so after open() this is never null and only 3
     * selects swatch mode.
     */
    var colorNumber: Int? = null
        private set
    /**
     * Current colour from the arguments; it seeds the wheel and preselects a swatch by its name.
     */
    private var color: ControlStateColor? = null

    private lateinit var adapter: ColorAdapter
    lateinit var colorPicker: ColorPickerView
    lateinit var brightnessSlider: SeekBar
    lateinit var title: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // Only views and listeners are set up here; which controls show is decided later in
        // onShowConstraints.
        val view = inflater.inflate(R.layout.fragment_color_picker, container, false)
        brightnessSlider = view.findViewById(R.id.control_color_slider)
        title = view.findViewById(R.id.control_color_title)

        colorPicker = view.findViewById(R.id.control_color_picker)
        // Returning false for down and move events leaves the picker's own handling to track the
        // drag, so a colour is sent once, on release.
        colorPicker.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // The envelope array is alpha, red, green, blue, so index 0 (alpha) is dropped.
                val red = colorPicker.colorEnvelope.argb[1]
                val green = colorPicker.colorEnvelope.argb[2]
                val blue = colorPicker.colorEnvelope.argb[3]
                // The name "NONE" marks a free wheel colour rather than a named swatch.
                sendColor(
                    listOf(
                        red,
                        green,
                        blue
                    ),
                    "NONE"
                )
                getListener()?.setColorAndName(
                    listOf(
                        red,
                        green,
                        blue
                    ), deviceId, "NONE"
                )
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }

        brightnessSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            // Sending only when the thumb is released gives one command per drag instead of one
            // per progress step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (Capabilities.checker.isMqttEnabled(context!!)) {
                    MqttCommandSender.commands.setBrightness(
                        nodeAddress,
                        brightnessSlider.progress
                    )
                } else {
                    MqttCommandSender.commands.changeBrightnessFromApp(
                        deviceId,
                        brightnessSlider.progress.toString()
                    )
                }
                // The listener always gets the level as text, whichever transport was used.
                getListener()?.setDeviceLevel(deviceId, brightnessSlider.progress.toString())
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created here so select() has a target before the drawer is first shown;
        // onShowConstraints may replace it.
        adapter = ColorAdapter()
        requireView().findViewById<RecyclerView>(CONTROL_RECYCLER).adapter = adapter
    }

    /**
     * Reads every argument and then defers to the base class for the result. Missing strings
     * become empty, colored becomes false and colorNumber becomes 0.
     */
    override fun open(args: Bundle, listener: DeviceActions): Boolean {
        deviceId = args.getString("deviceId", "")
        nodeAddress = args.getString("nodeAddress", "")
        sliderValue = args.getString("sliderValue")
        colored = args.getBoolean("colored", false)
        colorNumber = args.getInt("colorNumber")
        color = args.getParcelable("color")
        return super.open(args, listener)
    }

    /** Over MQTT when it is enabled, otherwise through the page; a swatch and a free colour alike. */
    private fun sendColor(color: List<Int>, name: String) {
        // context!! means this must only run while the fragment is attached.
        if (Capabilities.checker.isMqttEnabled(context!!)) {
            MqttCommandSender.commands.setColorPreset(nodeAddress, color, name)
        } else {
            MqttCommandSender.commands.changeColorFromApp(deviceId, color, name)
        }
    }

    /**
     * Draws one rounded button per entry in colors and tracks a single highlighted index.
     */
    inner class ColorAdapter() : RecyclerView.Adapter<ColorViewHolder>() {

        /**
         * -1 means no swatch is highlighted.
         */
        private var selectedIndex = -1

        override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
            // 56 dp turned into pixels for the current screen; at density 3.0 it is 168 px.
            val cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                56f,
                holder.button.context.resources.displayMetrics
            )
            // Swatch backgrounds are drawn only in colored mode. Otherwise buttons keep their
            // layout background.
            if (colored && colorNumber != null) {
                val gradientDrawable2 = GradientDrawable()
                gradientDrawable2.cornerRadius = cornerRadius
                colors?.get(position)?.let {
                    gradientDrawable2.setColor(it)
                    holder.button.background = gradientDrawable2
                }
                // Selected gets a 2 px blue border. The others get a 3 px black border at alpha 40
                // of 255, about 16% opaque.
                if (selectedIndex == position) {
                    val gradientDrawable = GradientDrawable()
                    gradientDrawable.cornerRadius = cornerRadius
                    colors?.get(position)
                        ?.let {
                            gradientDrawable.setColor(it)
                            gradientDrawable.setStroke(2, Color.rgb(0, 128, 255))
                            holder.button.background = gradientDrawable
                        }
                } else {
                    val gradientStroke = GradientDrawable()
                    gradientStroke.cornerRadius = cornerRadius
                    colors?.get(position)
                        ?.let {
                            gradientStroke.setColor(it)
                            gradientStroke.setStroke(3, Color.argb(40, 0, 0, 0))
                            holder.button.background = gradientStroke
                        }
                }
            }


            // The position is captured at bind time. A tap highlights it, redraws every row,
            // splits the ARGB value into red, green and blue (0xFFFFA040 gives [255, 160, 64]),
            // then sends and reports it under the swatch's name. colors!! holds because there are
            // no items while colors is null.
            holder.itemView.setOnClickListener {
                selectedIndex = position
                notifyDataSetChanged()
                val color = listOf(
                    Color.red(colors!![position]),
                    Color.green(colors!![position]),
                    Color.blue(colors!![position])
                )
                sendColor(color, colorNames!![position])
                getListener()?.setColorAndName(
                    color,
                    deviceId,
                    colorNames!![position]
                )

            }
        }

        override fun getItemCount(): Int {
            // No items while colors is null, so the wheel and brightness modes show an empty list.
            return colors?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
            val cellView = LayoutInflater.from(parent.context)
                .inflate(R.layout.card_control_color, parent, false)
            return ColorViewHolder(cellView)
        }

        /**
         * Marks a swatch without sending anything; used to preselect the current colour.
         */
        fun select(index: Int) {
            selectedIndex = index
            notifyDataSetChanged()
        }
    }

    class ColorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = itemView.findViewById(R.id.card_control_button_color)
    }

    /**
     * The recycler, control buttons and picker wrapper each lose their bottom link and have their
     * top pinned to the parent's bottom, which parks them just below the visible area.
     */
    override fun onHideConstraints(layout: ConstraintLayout, set: ConstraintSet) {
        super.onHideConstraints(layout, set)
        // hide excess item
        set.clear(layout.findViewById<RecyclerView>(CONTROL_RECYCLER).id, BOTTOM)
        set.connect(
            layout.findViewById<RecyclerView>(CONTROL_RECYCLER).id,
            TOP,
            PARENT_ID,
            BOTTOM
        )
        set.clear(
            layout.findViewById<ImageButton>(control_buttons).id,
            BOTTOM
        )
        set.connect(
            layout.findViewById<ImageButton>(control_buttons).id,
            TOP,
            PARENT_ID,
            BOTTOM
        )
        set.clear(
            layout.findViewById<LinearLayout>(control_color_picker_wrapper).id,
            BOTTOM
        )
        set.connect(
            layout.findViewById<LinearLayout>(control_color_picker_wrapper).id,
            TOP,
            PARENT_ID,
            BOTTOM
        )

    }

    /**
     * Stacks the views bottom-up: the recycler on the parent's bottom, the picker wrapper directly
     * above it, and the buttons 20 px above the wrapper. After that it fills the controls for the
     * chosen mode.
     */
    override fun onShowConstraints(layout: ConstraintLayout, set: ConstraintSet) {
        super.onShowConstraints(layout, set)
        // show custom view
        set.clear(
            layout.findViewById<RecyclerView>(CONTROL_RECYCLER).id,
            TOP
        )
        set.connect(
            layout.findViewById<RecyclerView>(CONTROL_RECYCLER).id,
            BOTTOM,
            PARENT_ID,
            BOTTOM
        )
        set.clear(
            layout.findViewById<LinearLayout>(control_color_picker_wrapper).id,
            TOP
        )
        set.connect(
            layout.findViewById<LinearLayout>(control_color_picker_wrapper).id,
            BOTTOM,
            layout.findViewById<RecyclerView>(CONTROL_RECYCLER).id,
            TOP,
            0
        )
        val id = layout.findViewById<ImageButton>(control_buttons).id
        set.clear(
            id,
            TOP
        )
        set.connect(
            id,
            BOTTOM,
            layout.findViewById<LinearLayout>(control_color_picker_wrapper).id,
            TOP,
            20
        )

        // Setting colors or sliding
        if (colored) {
            // With three colours the drawer shows fixed white presets. Names and colours line up
            // by index.
            if (colorNumber == 3) {
                colorNames = mutableListOf(
                    "COLD_WHITE",
                    "WARM_2700K_WHITE",
                    "WARM_2000K_WHITE"
                )
                colors = mutableListOf(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.COLD_WHITE
                    ),
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.WARM_2700K_WHITE
                    ),
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.WARM_2000K_WHITE
                    )
                )
                colorPicker.visibility = View.GONE
                layout.findViewById<RecyclerView>(CONTROL_RECYCLER).visibility = View.VISIBLE

                // A fresh adapter is installed and stored, so the select() call below reaches the
                // one that is attached.
                adapter = ColorAdapter()
                requireView().findViewById<RecyclerView>(CONTROL_RECYCLER).adapter = adapter
                // A span of 1 in horizontal orientation lays the swatches out as one scrolling
                // row.
                layout.findViewById<RecyclerView>(CONTROL_RECYCLER)?.layoutManager =
                    GridLayoutManager(
                        context,
                        1,
                        GridLayoutManager.HORIZONTAL,
                        false
                    )
            } else {
                // Any other colour count uses the free wheel. Color.rgb sets full alpha for the
                // starting colour.
                colorNames = null
                colors = null
                colorPicker.visibility = View.VISIBLE
                if (color != null) colorPicker.setInitialColor(
                    Color.rgb(color!!.red, color!!.green, color!!.blue)
                )
                layout.findViewById<RecyclerView>(CONTROL_RECYCLER).visibility = View.GONE
            }
        } else {
            // Brightness-only mode: both lists are cleared and only the slider stays in use.
            title.text =
                requireContext().getString(R.string.color_picker_select_brightness)
            colorNames = null
            colors = null
            colorPicker.visibility = View.GONE
            layout.findViewById<RecyclerView>(CONTROL_RECYCLER).visibility = View.GONE
        }


        if (colorNames != null) {
            // indexOf gives -1 when the name is absent or color is null, and then nothing is
            // highlighted. A name of "WARM_2700K_WHITE" gives 1.
            val number = colorNames!!.indexOf(color?.name)
            if (number >= 0)
                adapter.select(number)
        }

        // 50 is used when no slider value was passed.
        brightnessSlider.progress = sliderValue?.toInt() ?: 50
    }

    override fun addShowListener(transitionOpen: Transition) {
        super.addShowListener(transitionOpen)
        // Runs after the opening animation finishes. It drops the listener and shows the bottom
        // navigation again.
        transitionOpen.addListener(object : BottomDrawerFragment.TransitionAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                super.onTransitionEnd(transition)
                setListener(null)
                BottomNavigationController.instance.setVisible(true)
            }
        })
    }


}
