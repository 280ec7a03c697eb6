package com.nordelia.viva.thermostat.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.capabilities.Capabilities
import app.thermostat.ThermostatNavigator
import app.thermostat.WarningDialogs
import app.thermostat.ui.AcSettingsPanel
import app.thermostat.ui.AddSmartHeaterFragment
import app.thermostat.ui.SaveModeFragment
import app.thermostat.ui.TargetTemperatureView
import app.thermostat.ui.ThermoWarningFragment
import app.thermostat.ui.ThermostatViewModel
import app.thermostat.ui.ZoneOffFragment
import app.thermostat2.ThermoBridge
import app.ui.binding.ThermostatBinding
import app.util.AppCoroutines
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.lge.SendCommandBody
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.Expiry
import com.nordelia.viva.thermostat.models.GatewayMode
import com.nordelia.viva.thermostat.models.KeyPressed
import com.nordelia.viva.thermostat.models.ThermoControl
import com.nordelia.viva.thermostat.models.ThermoStatus
import com.nordelia.viva.thermostat.models.WarningStatus
import com.triggertrap.seekarc.SeekArc
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The climate tab: the selected zone of ThermostatViewModel on fragment_thermo_main, with the
 * target temperature on the ring in half degrees from minTemperature, zones swiped sideways, and
 * the warning, zone-off, save-mode and add-heater screens over it in R.id.thermostat_fragment.
 */
class ThermostatFragment : Fragment(), SaveModeFragment.SaveModeListener, ZoneOffFragment.TurnOnListener,
    AcSettingsPanel.AcSettingsListener {

    private lateinit var binding: ThermostatBinding
    private lateinit var viewModel: ThermostatViewModel
    private lateinit var targetLabel: TargetTemperatureView
    private lateinit var acSettings: AcSettingsPanel
    private var zone: ThermoControl? = null
    private var tracking = false
    private lateinit var overlays: ViewGroup

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_thermo_main, container, false)
        viewModel = ViewModelProvider(requireActivity())[ThermostatViewModel::class.java]
        binding.setViewModel(viewModel)
        viewModel.setChangeListener(this)
        val root = binding.rootLayout
        targetLabel = TargetTemperatureView(requireContext()).apply { id = View.generateViewId() }
        root.addView(targetLabel)
        acSettings = AcSettingsPanel(root.findViewById(R.id.ac_background), root.findViewById(R.id.ac_climate),
            root.findViewById(R.id.ac_fan_speed), root.findViewById(R.id.ac_settings_button), root.findViewById(R.id.ac_separator), this)
        acSettings.hideAll()
        binding.thermoSeekArc.max = (MAX_TEMPERATURE - minTemperature).toInt() * 2
        binding.thermoSeekArc.setOnSeekArcChangeListener(object : SeekArc.OnSeekArcChangeListener {
            override fun onProgressChanged(seekArc: SeekArc, progress: Int, fromUser: Boolean) = showTarget(toTemperature(progress))
            override fun onStartTrackingTouch(seekArc: SeekArc) {
                tracking = true
            }
            override fun onStopTrackingTouch(seekArc: SeekArc) {
                tracking = false
                onTargetChosen(toTemperature(seekArc.progress))
            }
        })
        binding.turnOffButton.setOnClickListener { viewModel.onThermoTurnOffClick(it) }
        binding.saveModeButton.setOnClickListener {
            ThermostatNavigator.showHolidayHomeFragment(childFragmentManager, viewModel.isHolidayHome2)
        }
        binding.exitSaveModeButton.setOnClickListener { ThermoBridge.exitSaveMode() }
        val swipes = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) =
                abs(velocityX) > abs(velocityY) && viewModel.swipeZone(isLeft = velocityX > 0)
        })
        root.setOnTouchListener { _, event -> swipes.onTouchEvent(event) }
        // The screens over the zone (zone off, warnings) lie over the target label and the zone dots; zones are swiped over them too.
        overlays = root.findViewById(R.id.thermostat_fragment)
        overlays.bringToFront()
        overlays.setOnTouchListener { _, event -> overlays.childCount > 0 && swipes.onTouchEvent(event) }
        viewModel.warningStatus.observe(viewLifecycleOwner) { showWarning(it) }
        viewModel.thermoControlLiveData.observe(viewLifecycleOwner) { control -> control?.let { showZone(it) } }
        viewModel.requestWebThermoData()
        return binding.root
    }

    private fun toTemperature(progress: Int) = minTemperature + progress / 2.0

    private fun toProgress(temperature: Double) = ((temperature - minTemperature) * 2).roundToInt()

    private fun format(temperature: Double) = String.format(Locale.US, "%.1f°", temperature)

    private fun showTarget(temperature: Double) {
        targetLabel.text = format(temperature)
        targetLabel.visibility = View.VISIBLE
        targetLabel.positionLabel(binding.rootLayout, binding.thermoSeekArc, temperature)
    }

    private fun showWarning(warning: WarningStatus) {
        val fragments = childFragmentManager
        when (warning) {
            WarningStatus.NO_SMART_CLIMATE_DEVICE -> {
                ThermostatNavigator.removeFragmentsByTag(fragments, ThermoWarningFragment.getTag())
                ThermostatNavigator.removeFragmentsByTag(fragments, ZoneOffFragment.getTag())
                ThermostatNavigator.showThermostatFragment(fragments)
            }
            WarningStatus.NONE, WarningStatus.NONE_UPDATE_TEMP -> {
                ThermostatNavigator.removeFragmentsByTag(fragments, ThermoWarningFragment.getTag())
                ThermostatNavigator.removeFragmentsByTag(fragments, AddSmartHeaterFragment.getTag())
            }
            else -> {
                ThermostatNavigator.removeFragmentsByTag(fragments, AddSmartHeaterFragment.getTag())
                ThermostatNavigator.showWarningFragment(fragments, warning)
            }
        }
        viewModel.showZoneIndicators(requireContext(), binding.rootLayout)
        overlays.bringToFront()
    }

    private fun showZone(control: ThermoControl) {
        val changedZone = zone?.zoneId != control.zoneId
        val changedTarget = zone?.effectiveTargetTemperature != control.effectiveTargetTemperature
        zone = control
        binding.thermoAreaName.text = control.labelZone
        binding.thermostatModeTitle.text = when (control.gatewayMode) {
            GatewayMode.AWAY.command -> getString(R.string.thermo_mode_away)
            GatewayMode.NIGHT.command -> getString(R.string.thermo_mode_night)
            GatewayMode.VACATION.command -> getString(R.string.thermo_mode_vacation)
            GatewayMode.WORK.command -> getString(R.string.thermo_mode_work)
            "remoteControl" -> getString(R.string.thermo_mode_remote_control)
            else -> ""
        }
        binding.textTopTemperature.text = control.displayMsg
        binding.realTemperature.text = format(control.currentTemperature)
        binding.manualThermostatDescription.text = control.nextTimeSlotMsg
        binding.thermoStatus.visibility = if (control.heatersAreOn || control.coolersAreOn) View.VISIBLE else View.INVISIBLE
        binding.turnOffButton.isEnabled = !control.isZoneOff
        val inSaveMode = viewModel.hasScheduledMode()
        binding.exitSaveModeButton.visibility = if (inSaveMode) View.VISIBLE else View.GONE
        binding.saveModeButton.visibility = if (inSaveMode) View.GONE else View.VISIBLE
        if (!tracking && (changedZone || changedTarget || viewModel.warningStatus.value != WarningStatus.NONE)) {
            binding.thermoSeekArc.progress = toProgress(control.effectiveTargetTemperature)
            showTarget(control.effectiveTargetTemperature)
        }
        if (viewModel.hasMultipleModes()) acSettings.showAll()
        acSettings.setModes(control.supportedClimateModes.size > 1, control.supportedFanModes.size > 1)
        acSettings.setRestricted(control.climateMode == ClimateMode.DRY || control.climateMode == ClimateMode.AIR_DRY)
        acSettings.update(control.climateMode, control.fanMode)
        ThermostatNavigator.removeFragmentsByTag(childFragmentManager, ZoneOffFragment.getTag())
        if (control.isZoneOff) {
            ThermostatNavigator.showZoneControlFragment(childFragmentManager, control.zoneId, control.isLgAc,
                control.effectiveTargetTemperature, control.climateMode, viewModel.getHeatingMode(control), control.fanMode,
                control.swingMode, control.effectiveTargetTemperature, false, this)
        }
    }

    /** A target that the zone's device cannot take is refused with the nearest one it can. */
    private fun onTargetChosen(temperature: Double) {
        val control = zone ?: return
        val supported = control.supportedTemperatures.mapNotNull { it.toDoubleOrNull() }
        if (supported.isNotEmpty() && temperature !in supported) {
            val nearest = supported.minByOrNull { abs(it - temperature) }!!
            WarningDialogs.showTemperatureNotSupported(requireContext(), control.climateMode, nearest.toInt())
            binding.thermoSeekArc.progress = toProgress(control.effectiveTargetTemperature)
            return
        }
        sendSettings(control, (temperature * 100).toInt(), KeyPressed.TEMPERATURE, temperature.toString(),
            control.climateMode?.name, control.fanMode?.name, control.swingMode?.name)
    }

    /**
     * A zone's settings go where the zone is served: an LG air conditioner through the backend's
     * LG commands, a gateway zone as a climate override over MQTT when the gateway takes them, else
     * through the zone-settings endpoint.
     */
    private fun sendSettings(control: ThermoControl, hundredths: Int, key: KeyPressed, value: String,
                             climate: String?, fan: String?, swing: String?) {
        val context = requireContext()
        if (control.isLgAc) {
            AppCoroutines.launch {
                try {
                    LgRepository().sendCommand(SendCommandBody(control.zoneId, key.command, value))
                    viewModel.requestWebThermoData(isUserRequest = true)
                } catch (e: Exception) {
                    WarningDialogs.showThermoWarning(context)
                }
            }
        } else if (Capabilities.checker.isClimateEnabled(context)) {
            ThermoBridge.sendClimateOverride(context, hundredths, control.zoneId, System.currentTimeMillis(), ThermoStatus.ON,
                climate, fan, swing, key.name, viewModel.getHeatingMode(control), Expiry.TIME, null)
        } else {
            viewModel.setThermostatZoneSettings(context, hundredths.toString(), control.zoneId,
                viewModel.getLatestSetTimestamp(control), "ON", climate, fan, swing, key.name)
        }
    }

    private fun sendCurrentTarget(key: KeyPressed, value: String, climate: String?, fan: String?, swing: String?) {
        val control = zone ?: return
        sendSettings(control, (control.effectiveTargetTemperature * 100).toInt(), key, value, climate, fan, swing)
    }

    override fun onAcSettingsClicked(tab: Int) {
        val control = zone ?: return
        val args = Bundle().apply {
            putSerializable("thermoZone", control)
            putString("mode", control.climateMode?.name)
            putString("fan", control.fanMode?.name)
            putString("swing", control.swingMode?.name)
            putInt("deepness", tab)
        }
        MainActivity.getInstance2().openClimateSettings(args, climateSettings)
    }

    /** What the climate settings drawer chose, sent for the zone shown. */
    private val climateSettings = object : DeviceActions {
        override fun selectClimateMode(selectedClimateMode: String) {
            when (ClimateMode.valueOf(selectedClimateMode)) {
                ClimateMode.AUTO -> WarningDialogs.showAutoModeWarning(requireContext())
                ClimateMode.DRY, ClimateMode.AIR_DRY -> WarningDialogs.showFanModeWarning(requireContext())
                else -> {}
            }
            sendCurrentTarget(KeyPressed.MODE, selectedClimateMode, selectedClimateMode, zone?.fanMode?.name, zone?.swingMode?.name)
        }

        override fun setFanMode(selectedFanMode: String) =
            sendCurrentTarget(KeyPressed.FAN_SPEED, selectedFanMode, zone?.climateMode?.name, selectedFanMode, zone?.swingMode?.name)

        override fun setSwingMode(selectedSwingMode: String) =
            sendCurrentTarget(KeyPressed.SWING, selectedSwingMode, zone?.climateMode?.name, zone?.fanMode?.name, selectedSwingMode)
    }

    override fun onTurnOn() {
        binding.turnOffButton.isEnabled = true
    }

    override fun onDismissRequested() {
        ThermostatNavigator.removeFragmentsByTag(childFragmentManager, SaveModeFragment.getTag())
    }

    override fun onModeApplied() {
        viewModel.requestWebThermoData(isUserRequest = true)
    }

    companion object {
        /** The ring's lowest target; it reaches MAX_TEMPERATURE in half degrees. */
        const val minTemperature = 10.0
        private const val MAX_TEMPERATURE = 30.0
        const val TAG = "thermostatFragment"
    }
}
