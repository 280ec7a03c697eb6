/*
 * Shows a turn-on button for a zone that is switched off and sends the power-on request when the
 * button is released. The arguments give the zone id, whether it is remote-controlled, a target
 * temperature and optional mode strings, and these are read once in onCreateView. Touch events
 * drive the pressed image, a pulse animation and then one of three send paths: a LgRepository
 * command, a ThermoBridge climate override, or view model zone settings. The pulse keeps the
 * button disabled until it ends, and a run that finishes every repeat then asks the view model to
 * refresh warnings.
 */
package app.thermostat.ui

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.capabilities.Capabilities
import app.layout.LayoutConfig
import logging.Logger2 as Logger
import app.thermostat.WarningDialogs
import app.thermostat2.ThermoBridge
import app.util.AppCoroutines
import kotlinx.coroutines.launch
import com.nordelia.viva.R
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.lge.SendCommandBody
import com.nordelia.viva.thermostat.models.Expiry
import com.nordelia.viva.thermostat.models.HeatingMode
import com.nordelia.viva.thermostat.models.KeyPressed
import com.nordelia.viva.thermostat.models.ThermoStatus

class ZoneOffFragment : Fragment() {
    /**
     * Called on every release inside the button, before the power request is sent.
     */
    interface TurnOnListener {
        fun onTurnOn()
    }

    private lateinit var viewModel: ThermostatViewModel
    private lateinit var turnOnButton: AppCompatButton
    private lateinit var turnOnImage: AppCompatImageView
    private lateinit var turnOnText: TextView

    private lateinit var displayMode: LayoutConfig.LayoutType // Layout type

    private lateinit var fadeAnimation: Animation

    private var listener: TurnOnListener? = null
    private lateinit var zoneId: String
    /**
     * Counts onAnimationRepeat calls since the last end, so a full run can be told from an early
     * end. For example, with a configured repeat count of 3, three repeats and then an end match
     * and trigger a refresh, but an end after one repeat (1 against 3) does not.
     */
    private var repeatCount = 0
    private var isRemoteControl = false

    /**
     * Kept as a string but must be numeric, because the climate path calls toInt() on it when
     * there is no effectiveTargetTemp.
     */
    private var currentTarget = "2200"

    /**
     * These optional strings are null when the argument is absent and are passed on unchanged.
     */
    private var climateMode: String? = null
    private var heatingMode: String? = null
    private var fanMode: String? = null
    private var swingMode: String? = null
    private var effectiveTargetTemp: String? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Logger.getInstance().log("ZoneOffFragment::onCreateView")
        viewModel = ViewModelProvider(requireActivity())[ThermostatViewModel::class.java]
        displayMode = LayoutConfig.factory.resolveType(requireContext())
        val view = inflater.inflate(R.layout.fragment_zone_off, container, false)

        // Both casts throw if the key is missing or holds a different type, and a missing
        // "isRemoteControl" fails because null cannot become Boolean.
        zoneId = requireArguments().get("zoneId") as String
        isRemoteControl = requireArguments().get("isRemoteControl") as Boolean

        // When the argument is absent, the default value above stays.
        requireArguments().getString("currentTarget")?.let { temp ->
            currentTarget = temp
        }

        climateMode = requireArguments().getString("climateMode", null)
        heatingMode = requireArguments().getString("heatingMode", null)
        fanMode = requireArguments().getString("fanMode", null)
        swingMode = requireArguments().getString("swingMode", null)
        effectiveTargetTemp = requireArguments().getString("effectiveTargetTemp", null)

        turnOnButton = view.findViewById(R.id.turn_on_button)
        // Returning true consumes every event, so the button's own click and pressed-state
        // handling never run and handleTouch gives all the visual feedback.
        turnOnButton.setOnTouchListener { _, motionEvent ->
            handleTouch(motionEvent)
            return@setOnTouchListener true
        }
        turnOnImage = view.findViewById(R.id.turn_on_image)
        turnOnText = view.findViewById(R.id.turn_on_text)

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse_fade_in_out)
        fadeAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            // Re-enables the button that playButtonAnimation disabled.
            override fun onAnimationEnd(animation: Animation?) {
                turnOnButton.isEnabled = true
                if (animation != null) {
                    if (repeatCount == animation.repeatCount) { // looping over
                        viewModel.refreshWarnings(context!!)
                    }
                }
                // Reset so that the next press counts its repeats from zero.
                repeatCount = 0
            }

            override fun onAnimationRepeat(animation: Animation?) {
                repeatCount += 1
            }
        })

        return view
    }

    /**
     * Down shows the pressed image, a move swaps images depending on whether the finger is still
     * over the button, and cancel restores the normal image. Only a release inside the button
     * acts, so dragging off the button and letting go sends nothing.
     */
    private fun handleTouch(event: MotionEvent) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> showPressedImage()
            MotionEvent.ACTION_CANCEL -> updateImage()
            MotionEvent.ACTION_UP -> {
                updateImage()
                if (isInsideButton(event.x, event.y)) {
                    playButtonAnimation()
                    listener?.onTurnOn()
                    if (isRemoteControl) {
                        // AppCoroutines.scope is not tied to this fragment, so the block can
                        // outlive the view; that is why the failure branch reaches context through
                        // a null check.
                        AppCoroutines.scope.launch {
                            try {
                                Logger.getInstance().log("LG:: ZoneOffFragment:: Start turning ON LG zone. mZoneId: $zoneId")
                                val lgService = LgRepository()
                                val deviceControl =
                                    SendCommandBody(
                                        zoneId,
                                        KeyPressed.POWER.command,
                                        "POWER_ON",
                                    )
                                lgService.sendCommand(deviceControl)
                                // Runs only when sendCommand returns without throwing.
                                viewModel.requestWebThermoData()
                            } catch (e: Exception) {
                                Logger.getInstance().log("LG:: ZoneOffFragment:: Exception after turning ON LG zone. error: ${e.message}")
                                e.printStackTrace()
                                // On failure a dialog is shown, and the pulse is cut short so its
                                // end does not match the repeat count and does not trigger the
                                // warning refresh.
                                context?.let { WarningDialogs.showThermoWarning(it) }
                                fadeAnimation.cancel()
                            }
                        }
                    } else {
                        if (Capabilities.checker.isClimateEnabled(requireContext())) {
                            // A heatingMode argument that is not an exact HeatingMode name makes
                            // valueOf throw IllegalArgumentException. Without the argument, manual
                            // mode falls back to CUSTOM and other modes to COMFORT.
                            val fallbackMode =
                                if (viewModel.isManualMode) HeatingMode.CUSTOM else HeatingMode.COMFORT
                            val heatingModeTyped =
                                heatingMode?.let { HeatingMode.valueOf(it) } ?: fallbackMode
                            ThermoBridge.sendClimateOverride(
                                context           = requireContext(),
                                targetTemperature = (effectiveTargetTemp ?: currentTarget).toInt(),
                                zoneId            = zoneId,
                                pressedAt         = System.currentTimeMillis(),
                                thermoState       = ThermoStatus.ON,
                                climate           = climateMode,
                                fanSpeed          = fanMode,
                                fanSwing          = swingMode,
                                lastKeyPressed    = KeyPressed.POWER.name,
                                headingMode       = heatingModeTyped,
                                expiry            = Expiry.TIME,
                                expiryTime        = null
                            )
                        } else {
                            // Without climate support the target stays a string and goes to the
                            // view model with power "ON" and the same optional modes.
                            viewModel.setThermostatZoneSettings(
                                requireContext(),
                                currentTarget,
                                zoneId,
                                0,
                                power = "ON",
                                mode = climateMode,
                                fan = fanMode,
                                swing = swingMode,
                                keyPressed = KeyPressed.POWER.name,
                            )
                        }
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> if (isInsideButton(event.x, event.y)) {
                showPressedImage()
            } else {
                updateImage()
            }
        }
    }

    /**
     * Touch coordinates are relative to the button, so adding its left and top moves them into the
     * parent's space of its bounds. For example, with bounds (100,50)-(300,150), a touch at
     * (20,30) becomes (120,80) and is inside, while x = -5 gives 95 and is outside. Rect.contains
     * excludes the right and bottom edges.
     */
    private fun isInsideButton(x: Float, y: Float): Boolean {
        val pressedRect =
            Rect(
                turnOnButton.left,
                turnOnButton.top,
                turnOnButton.right,
                turnOnButton.bottom,
            )
        val xy = (x.toInt() + turnOnButton.left) to (y.toInt() + turnOnButton.top)
        return pressedRect.contains(xy.first, xy.second)
    }

    /**
     * The STANDARD layout gets one icon and every other layout type gets the tablet variant.
     */
    private fun updateImage() {
        if (displayMode == LayoutConfig.LayoutType.STANDARD) {
            turnOnImage.setImageResource(R.drawable.icon_turn_on_zone)
        } else {
            turnOnImage.setImageResource(R.drawable.icon_turn_on_zone_tablet)
        }
    }

    private fun showPressedImage() {
        turnOnImage.setImageResource(R.drawable.icon_turn_on_zone_pressed)
    }

    private fun playButtonAnimation() {
        // A clickable root view consumes touches that land outside the button, so they do not pass
        // to views beneath the fragment.
        view?.isClickable = true
        turnOnButton.startAnimation(fadeAnimation)
        turnOnImage.startAnimation(fadeAnimation)
        turnOnText.startAnimation(fadeAnimation)
        // A disabled view does not pass events to its touch listener, so presses are ignored until
        // onAnimationEnd enables it again.
        turnOnButton.isEnabled = false
    }

    /**
     * Passing null clears the listener, and releases then notify no one.
     */
    fun setListener(listener: TurnOnListener?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        // the pulse goes with the screen's views: cut short here, it ends unheard, so neither the button nor the warnings
        // are refreshed for a screen that is gone
        fadeAnimation.setAnimationListener(null)
        fadeAnimation.cancel()
        super.onDestroyView()
    }

    companion object {

        private const val TAG = "zoneOffFragment"
        fun getTag() = TAG
    }
}
