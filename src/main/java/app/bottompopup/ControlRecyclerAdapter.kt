/*
 * Binds each device into a control row, picking which widgets to show from the device kind and
 * connection state. Values come from deviceStates, and where a state has a node address, the
 * latest MqttBus event takes priority. Switch, slider and pulse actions send commands over MQTT by
 * node address when Capabilities allows it, and otherwise by device id. The light button opens a
 * color picker with this adapter as the DeviceActions callback, whose setColorAndName and
 * setDeviceLevel write results back and blink the row. One shared alpha animation does the
 * blinking, and when it ends it triggers a resync from the web or over MQTT.
 */
package app.bottompopup

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AlphaAnimation
import android.widget.SeekBar
import android.widget.Switch
import android.widget.ImageButton
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.control.models.ControlState
import com.nordelia.viva.control.models.ControlStateColor
import com.nordelia.viva.control.ui.ControlFragment
import com.nordelia.viva.control.ui.TextThumbSeekBar
import com.nordelia.viva.iot.awsiot.messages.BrightnessReport
import com.nordelia.viva.iot.awsiot.messages.ColorReport
import com.nordelia.viva.iot.awsiot.messages.ColorTemperatureReport
import com.nordelia.viva.iot.awsiot.messages.CommandResult
import com.nordelia.viva.iot.awsiot.messages.OffReport
import com.nordelia.viva.iot.awsiot.messages.OnReport
import com.nordelia.viva.iot.awsiot.messages.SetColor
import com.nordelia.viva.iot.awsiot.messages.SetColorTemperature
import com.nordelia.viva.models.gateway.Device
import app.api.ApiException
import app.capabilities.Capabilities
import logging.Logger2
import app.mqtt.MqttBus
import app.mqtt.MqttManager
import app.mqtt.commands.ControlViewModel
import app.mqtt.commands.MqttCommandSender
import app.pulse.PulseApi
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

/**
 * devices, deviceStates and updatedControlDevices are lists held by reference and changed in
 * place: devices is re-sorted, deviceStates gets entries added or overwritten, and
 * updatedControlDevices gets ids appended. recyclerView is only used to find the on-screen holder
 * of a device after a picker callback.
 */
class ControlRecyclerAdapter(
  private val activity: FragmentActivity,
  private val recyclerView: RecyclerView,
  private val devices: ArrayList<Device>?,
  private val deviceStates: ArrayList<ControlState>?,
  private val updatedControlDevices: ArrayList<String>?
) : RecyclerView.Adapter<ControlRecyclerAdapter.ViewHolder>(), DeviceActions {
  /**
   * Activity-scoped, so every adapter built on the same activity shares it; here it only turns a
   * color-temperature percent into white color JSON.
   */
  private val viewModel: ControlViewModel = ViewModelProvider(activity).get(ControlViewModel::class.java)
  /**
   * One instance for all rows, and an Animation holds a single listener, so whichever listener was
   * set last is the one whose onAnimationEnd runs.
   */
  val animation: AlphaAnimation = AlphaAnimation(0.5f, 1.0f)

  init {
    animation.duration = 500   // how long the status item animates for
    animation.repeatMode = Animation.REVERSE   // animate to 0.5 and back to 1.0 (alpha)
    // With REVERSE and 20 repeats the animation plays 21 passes of 500 ms, so onAnimationEnd fires
    // about 10.5 s after start.
    animation.repeatCount = 20   // number of times to blink
  }

  /**
   * Looks up every widget of cell_control_device once; onBindViewHolder then only toggles
   * visibility and values.
   */
  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val labelWithRoom: AppCompatTextView = itemView.findViewById(R.id.control_label_with_room)
    val roomLabel: AppCompatTextView = itemView.findViewById(R.id.control_room)
    val singleLabel: AppCompatTextView = itemView.findViewById(R.id.control_single_label)
    val switchView: Switch = itemView.findViewById(R.id.control_switch)
    val positionSlider: TextThumbSeekBar = itemView.findViewById(R.id.control_position_slider)
    val tiltSlider: TextThumbSeekBar = itemView.findViewById(R.id.control_tilt_slider)
    val lightButton: ImageButton = itemView.findViewById(R.id.control_light)
    val disconnectedLabel: AppCompatTextView = itemView.findViewById(R.id.control_disconnected)
    val pulseButton: ImageButton = itemView.findViewById(R.id.control_pulse_button)
  }

  /**
   * Returns the stored string of the first state matching both id and key, or null when there is
   * none or the list is null; MQTT events are not consulted.
   */
  private fun getStateValue(deviceId: String, key: String): String? {
    val state = deviceStates?.find { it.deviceId == deviceId && it.key == key }
    return state?.value
  }

  /**
   * A state matches by device id and key, or by node address and key when nodeAddress is given. A
   * matched state with a non-empty node address defers to the live MQTT state; otherwise only "1"
   * counts as on, and no match means off.
   */
  private fun getValueOnOffState(deviceId: String, key: String, nodeAddress: String?): Boolean {
    val state = deviceStates?.find { (it.deviceId == deviceId && it.key == key) || (nodeAddress != null && it.nodeAddress == nodeAddress && it.key == key)}
    if (state != null) {
      val node = state.nodeAddress
      if (node != null && node.isNotEmpty()) {
        return isNodeOn(node, state.value)
      }
      return state.value == "1"
    }
    return false
  }

  /**
   * A disconnected device is always reported off. The key is LOCKED for locks (checked first),
   * AUTO_LOCKED for auto-locks, and ON_OFF for everything else.
   */
  private fun getIsOnState(device: Device): Boolean {
    if (device.disconnected) {
      return false
    }
    var controlState = "ON_OFF"
    if (device.isLock) {
      controlState = "LOCKED"
    } else if (device.isAutoLock) {
      controlState = "AUTO_LOCKED"
    }
    return getValueOnOffState(device.id, controlState, device.nodeAddress)
  }

  /**
   * Checks the latest on/off event in order: a CommandResult is on only if its command type is
   * "On", OnReport is on, OffReport is off. Any other result, including none, falls back to the
   * stored value, so a stored "1" with a newer OffReport gives false.
   */
  private fun isNodeOn(node: String, stateValue: String?): Boolean {
    val mqttBus = MqttBus.get(MainActivity.getInstance())
    val resultOnOff = mqttBus.latestOnOffState(node)
    if (resultOnOff is CommandResult) {
      return resultOnOff.command.type == "On"
    }
    if (resultOnOff is OnReport) {
      return true
    }
    if (resultOnOff is OffReport) {
      return false
    }
    return stateValue == "1"
  }

  /**
   * product.types must be non-null here because of the !!; either type counts as dimmable.
   */
  private fun getIsDimmable(device: Device): Boolean {
    val product = device.product
    return product.types!!.contains("DIMMER") || product.types.contains("COLORED_LIGHT")
  }

  /**
   * When the LEVEL state has a node address and the bus holds a BrightnessReport for it, that
   * report's level wins. For example, stored "40" with a report of 75 returns "75". Without a
   * LEVEL state it returns null even if a report exists.
   */
  private fun getLevelValue(deviceId: String): String? {
    val state = deviceStates?.find { it.deviceId == deviceId && it.key == "LEVEL" }
    if (state != null) {
      val node = state.nodeAddress
      if (node != null) {
        val mqttBus = MqttBus.get(MainActivity.getInstance())
        val resultLevel = mqttBus.latestEvent(node, "BrightnessReport")
        if (resultLevel != null && resultLevel is BrightnessReport) {
          return resultLevel.level.toString()
        }
      }
      return state.value
    }
    return null
  }

  /**
   * Gives a color only when a COLOR state exists and has a node address, otherwise null. Priority
   * is: CommandResult with SetColor (RGB), any other CommandResult whose command is cast to
   * SetColorTemperature (white), ColorReport (RGB), ColorTemperatureReport (white), then the
   * stored JSON value.
   */
  private fun getColorState(deviceId: String): ControlStateColor? {
    val state = deviceStates?.find { it.deviceId == deviceId && it.key == "COLOR" }
    val node = state?.nodeAddress
    if (node != null) {
      val mqttBus = MqttBus.get(MainActivity.getInstance())
      val resultColor = mqttBus.latestColorState(node)
      var controlStateColor: ControlStateColor?
      if (resultColor is CommandResult) {
        if (resultColor.command is SetColor) {
          // Each branch builds JSON and parses it with Gson, so every source ends as the same
          // ControlStateColor; red 255, green 128, blue 0 becomes
          // {"red":255,"green":128,"blue":0,"name":"NONE"}.
          val jsonString = """{"red":${(resultColor.command as SetColor).red},"green":${(resultColor.command as SetColor).green},"blue":${(resultColor.command as SetColor).blue},"name":"NONE"}"""
          controlStateColor = Gson().fromJson(jsonString, ControlStateColor::class.java)
        } else {
          val jsonString = viewModel.whiteColorJson((resultColor.command as SetColorTemperature).percent)
          controlStateColor = Gson().fromJson(jsonString, ControlStateColor::class.java)
        }
      } else {
        if (resultColor is ColorReport) {
          val jsonString = """{"red":${resultColor.red},"green":${resultColor.green},"blue":${resultColor.blue},"name":"NONE"}"""
          controlStateColor = Gson().fromJson(jsonString, ControlStateColor::class.java)
        } else {
          if (resultColor is ColorTemperatureReport) {
            val jsonString = viewModel.whiteColorJson(resultColor.percent)
            controlStateColor = Gson().fromJson(jsonString, ControlStateColor::class.java)
          } else {
            // state is non-null here, since node was read from it.
            controlStateColor = Gson().fromJson(state!!.value, ControlStateColor::class.java)
          }
        }
      }
      return controlStateColor
    }
    return null
  }

  /**
   * devices is sorted by label on each bind, so position always indexes the label-sorted order;
   * the picker callbacks find rows with indexOfFirst on the same list.
   */
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    if(devices!!.size > 1) {
      devices!!.sortWith(compareBy { it.label })
    }
    val device = devices!![position]
    holder.labelWithRoom.text = devices!![position].label
    holder.singleLabel.text = devices!![position].label
    val room = devices!![position].room
    holder.roomLabel.text = room?.label

    // Holders are recycled, so widgets a previous device showed are hidden first and each branch
    // below re-shows what it needs.
    holder.positionSlider.visibility = View.GONE
    holder.tiltSlider.visibility = View.GONE
    holder.disconnectedLabel.visibility = View.GONE
    holder.pulseButton.visibility = View.GONE
    holder.singleLabel.visibility = View.GONE
    holder.switchView.visibility = View.GONE

    holder.labelWithRoom.visibility = View.VISIBLE
    holder.roomLabel.visibility = View.VISIBLE

    // Captures this bind's device. On end it removes the device from the fragment's updated list.
    // If the secure flag is "true", there is no connection, MQTT is disabled or the client is
    // disconnected, states are reloaded from the web; otherwise the node's state is re-requested
    // over MQTT.
    val animationListener = object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        Logger2.instance().debug("ControlRecyclerAdapter:: onAnimationEnd for device id ${device.id}")
        ControlFragment.getInstance3().removeUpdatedDevice(device.id)
        if (MainActivity.getInstance().getSecureFlag() == "true" || VivaUtils.getConnectionType(activity.applicationContext) == "none" || !Capabilities.checker.isMqttEnabled(activity.applicationContext)
          || !MqttManager.get(activity.applicationContext).isClientConnected()
        ) {
          ControlFragment.getInstance3().refreshStatesFromWeb()
        } else {
            if (Capabilities.checker.isMqttEnabled(activity.applicationContext)) {
              MqttCommandSender.syncState(device.nodeAddress)
            }
          }
      }
      override fun onAnimationRepeat(animation: Animation?) {}
    }
    // The click handlers set this listener again just before starting the animation, so its end
    // reports the clicked device rather than the last row bound.
    animation.setAnimationListener(animationListener)

    // The Switch has already toggled when this runs, so isChecked is the requested state. Only a
    // safety plug being turned on asks for confirmation; every other case sends at once.
    holder.switchView.setOnClickListener {
      if (devices!![position].isSafetyPlug && holder.switchView.isChecked) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(holder.switchView.context)
        builder.setMessage(holder.switchView.context.getString(R.string.control_screen_switch_body))
        builder.setPositiveButton(holder.switchView.context.getString(R.string.control_screen_switch_confirm), DialogInterface.OnClickListener {
            // On confirm it sends the power command, blinks the switch and records ON_OFF as "1"
            // or "0" in the fragment, on the main dispatcher.
            dialog, which ->
          GlobalScope.launch(Dispatchers.Main) {
            if (Capabilities.checker.isMqttEnabled(holder.switchView.context)) {
              MqttCommandSender.setPower(holder.switchView.isChecked, device.nodeAddress)
            } else {
              MqttCommandSender.switchLight(holder.switchView.isChecked, device.id)
            }
            animation.setAnimationListener(animationListener)
            holder.switchView.startAnimation(animation)
            val checkValue = if (holder.switchView.isChecked) "1" else "0"
            ControlFragment.getInstance3().updateControlState("ON_OFF", device.id, checkValue)
          }
        })
        builder.setNegativeButton(holder.switchView.context.getString(R.string.general_cancel), DialogInterface.OnClickListener {
            // Declining or dismissing turns the switch back off without sending anything, since
            // the dialog only appears after it was switched on.
            dialog, which ->
          GlobalScope.launch(Dispatchers.Main) {
            holder.switchView.isChecked = false
          }
        })
        builder.setOnCancelListener { holder.switchView.isChecked = false }
        builder.show()
      } else {
        // MQTT addresses the device by node address; the other path uses switchLight with the
        // device id.
        if (Capabilities.checker.isMqttEnabled(holder.switchView.context)) {
          MqttCommandSender.setPower(holder.switchView.isChecked, device.nodeAddress)
        } else {
          MqttCommandSender.switchLight(holder.switchView.isChecked, device.id)
        }
        animation.setAnimationListener(animationListener)
        holder.switchView.startAnimation(animation)
        val checkValue = if (holder.switchView.isChecked) "1" else "0"
        ControlFragment.getInstance3().updateControlState("ON_OFF", device.id, checkValue)
      }
    }

    // A command is sent only when the thumb is released, carrying the final progress, not on each
    // step of a drag; the non-MQTT call takes the value as a string.
    holder.positionSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {}
      override fun onStartTrackingTouch(p0: SeekBar?) {}
      override fun onStopTrackingTouch(p0: SeekBar?) {
        if (Capabilities.checker.isMqttEnabled(holder.switchView.context)) {
          MqttCommandSender.setPosition(device.nodeAddress, holder.positionSlider.progress)
        } else {
          MqttCommandSender.changePositionFromApp(device.id, holder.positionSlider.progress.toString())
        }
      }
    })

    holder.tiltSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {}
      override fun onStartTrackingTouch(p0: SeekBar?) {}
      override fun onStopTrackingTouch(p0: SeekBar?) {
        if (Capabilities.checker.isMqttEnabled(holder.switchView.context)) {
          MqttCommandSender.setTilt(device.nodeAddress, holder.tiltSlider.progress)
        } else {
          MqttCommandSender.changeTiltFromApp(device.id, holder.tiltSlider.progress.toString())
        }
      }
    })

    // Gathers level, current color and color-model facts into a Bundle for the picker, whose
    // result comes back through this adapter's DeviceActions methods.
    holder.lightButton.setOnClickListener {
      val levelValue = getLevelValue(device.id)
      var controlStateColor: ControlStateColor?
      val colorModel = device.product.colourModel
      val colorModelColorList = colorModel?.colours
      // colorNumber is 0 when there is no color model or it has no colour list.
      val colorNumber = if (colorModel == null || colorModelColorList == null) 0 else colorModelColorList.size
      val colored = device.product.types?.contains("COLORED_LIGHT") ?: false
      // For colored lights with more than three colours, the button's current fill is read back as
      // the color on API 24 and up, where GradientDrawable exposes its color. A fill of 0xFFFF8000
      // gives red 255, green 128, blue 0. Otherwise the color comes from getColorState.
      if (colored && colorNumber > 3) {
        val buttonColor = (holder.lightButton.background as GradientDrawable)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          val colorValue = buttonColor.color?.defaultColor
          if (colorValue != null) {
            val red = Color.red(colorValue)
            val green = Color.green(colorValue)
            val blue = Color.blue(colorValue)
            controlStateColor = ControlStateColor("NONE", red, green, blue)
          } else {
            controlStateColor = getColorState(device.id)
          }
        } else {
          controlStateColor = getColorState(device.id)
        }
      } else {
        controlStateColor = getColorState(device.id)
      }
      val bundle = Bundle()
      bundle.putString("deviceId", devices!![position].id)
      bundle.putString("nodeAddress", device.nodeAddress)
      bundle.putBoolean("colored", colored)
      bundle.putInt("colorNumber", colorNumber)
      // Both the color and the level may be null when no matching state exists.
      bundle.putParcelable("color", controlStateColor)
      bundle.putString("sliderValue", levelValue)
      MainActivity.getInstance().openColorPicker(bundle, this)
    }

    // Roller shutters get a position slider, plus a tilt slider in venetian mode. A missing
    // POSITION or TILT value triggers an MQTT state sync instead of setting progress, and stored
    // values are parsed with toInt.
    if (device.isRollerShutter) {
      if (device.disconnected) {
        holder.disconnectedLabel.visibility = View.VISIBLE
        holder.switchView.visibility = View.GONE
        holder.lightButton.visibility = View.GONE
      } else {
        holder.lightButton.visibility = View.GONE
        holder.switchView.visibility = View.GONE
        holder.positionSlider.visibility = View.VISIBLE
        val position = getStateValue(device.id, "POSITION")
        if (position != null) {
          holder.positionSlider.progress = position.toInt()
        } else {
          if (Capabilities.checker.isMqttEnabled(holder.positionSlider.context)) {
            MqttCommandSender.syncState(device.nodeAddress)
          }
        }
        if (device.isVenetianMode) {
          holder.tiltSlider.visibility = View.VISIBLE
          val tilt = getStateValue(device.id, "TILT")
          if (tilt != null) {
            holder.tiltSlider.progress = tilt.toInt()
          } else {
            if (Capabilities.checker.isMqttEnabled(holder.tiltSlider.context)) {
              MqttCommandSender.syncState(device.nodeAddress)
            }
          }
        }
      }
    } else if (device.isPulseFunctionType) {
        // A pulse device shows only the pulse button while connected; a disconnected one shows the
        // disconnected label instead.
        if (device.disconnected) {
          holder.disconnectedLabel.visibility = View.VISIBLE
          holder.switchView.visibility = View.GONE
          holder.lightButton.visibility = View.GONE
        } else {
        holder.lightButton.visibility = View.GONE
        holder.pulseButton.visibility = View.VISIBLE
        holder.pulseButton.setOnClickListener {
          val context = holder.pulseButton.context
          if (Capabilities.checker.isMqttEnabled(context)) {
            // Over MQTT the button is disabled and blinks for 2000 ms, then the timer re-enables
            // it and stops the blink.
            MqttCommandSender.generatePulse(device.nodeAddress)
            holder.pulseButton.isEnabled = false
            holder.pulseButton.startAnimation(animation)
            val timer = Timer()
            timer.schedule(object : TimerTask() {
              override fun run() {
                // Cancelling inside run ends the Timer's background thread after this single task;
                // the widget changes are then handed to AppCoroutines.launch instead of being made
                // on that thread.
                timer.cancel()
                AppCoroutines.launch {
                  holder.pulseButton.isEnabled = true
                  holder.pulseButton.clearAnimation()
                }
              }
            }, 2000)
          } else {
            // The non-MQTT pulse runs through PulseApi, and the finally block re-enables the
            // button whether or not the call throws.
            AppCoroutines.launch {
              try {
                PulseApi().pulse(device.id)
              } catch (e: ApiException) {
                // a failed pulse request is ignored; the button is re-enabled below
              } finally {
                holder.pulseButton.isEnabled = true
              }
            }
          }
        }
      }
    } else if (device.isLock || device.isAutoLock) {
    } else {
      // Remaining devices are switches and lights; when disconnected, only the label and the
      // disconnected text show.
      if (device.disconnected) {
        holder.disconnectedLabel.visibility = View.VISIBLE
        holder.switchView.visibility = View.GONE
        holder.lightButton.visibility = View.GONE
      } else {
        holder.switchView.visibility = View.VISIBLE
        // The switch shows the on state from getIsOnState. A device listed in
        // updatedControlDevices blinks again on rebind, for example after a picker change scrolls
        // back into view.
        holder.switchView.isChecked = getIsOnState(device)
        val found = updatedControlDevices?.find { it == device.id }
        if (found != null) {
          holder.switchView.startAnimation(animation)
        }
        // Both dimmers and colored lights show the light button, but only colored lights get a
        // custom fill.
        if (getIsDimmable(device)) {
          if (device.product.types!!.contains("COLORED_LIGHT")) {
            val colorState = getColorState(device.id)
            // Converts 56 dp to pixels for the corner radius; at density 2.0 that is 112 px, which
            // rounds the button fully.
            val dimension = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56F, holder.lightButton.context.resources.displayMetrics)
            if (colorState != null) {
              val buttonShape = GradientDrawable()
              // RGB is used unless the color is pure black with a name other than "NONE". Such a
              // named black is looked up as a color resource of that name, and if none exists
              // (resId 0) the shape is left without a fill color.
              if (!(colorState.red == 0 && colorState.green == 0 && colorState.blue == 0) || colorState.name == "NONE") {
                buttonShape.setColor(Color.argb(255, colorState.red, colorState.green, colorState.blue))
              } else {
                @SuppressLint("DiscouragedApi") val resId = holder.lightButton.resources.getIdentifier(colorState.name, "color", holder.lightButton.context.packageName)
                if (resId != 0) {
                  buttonShape.setColor(ContextCompat.getColor(holder.lightButton.context, resId))
                }
              }
              buttonShape.cornerRadius = dimension
              holder.lightButton.background = buttonShape
            } else {
              // With no color state the button falls back to the default control background color.
              val buttonShape = GradientDrawable()
              buttonShape.cornerRadius = dimension
              buttonShape.setColor(ContextCompat.getColor(holder.lightButton.context, R.color.controlButtonBackgroundColor))
              holder.lightButton.background = buttonShape
            }
          }
          holder.lightButton.visibility = View.VISIBLE
        } else {
          holder.lightButton.visibility = View.GONE
        }
      }
    }
  }

  /**
   * Inflates without attaching to parent, because RecyclerView attaches the item view itself.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
      .inflate(R.layout.cell_control_device, parent, false)
    return ViewHolder(inflater)
  }

  /**
   * color needs at least three entries, read as red, green and blue. The COLOR state is upserted
   * as JSON and ON_OFF is set to "1", so a color choice also marks the device on. Both are
   * mirrored to the fragment.
   */
  override fun setColorAndName(color: List<Int>, deviceId: String, name: String) {
    val red = color[0]
    val green = color[1]
    val blue = color[2]
    val value = """{"red":$red,"green":$green,"blue":$blue,"name":"$name"}"""
    val stateIndex = deviceStates?.indexOfFirst { it.deviceId == deviceId && it.key == "COLOR" }
    if (stateIndex != null && stateIndex != -1) {
      deviceStates!![stateIndex].value = value
    } else {
      // Adding a new entry needs deviceStates to be non-null because of the !!.
      deviceStates!!.add(ControlState(deviceId, "COLOR", value, null, null))
    }
    val switchIndex = deviceStates?.indexOfFirst { it.deviceId == deviceId && it.key == "ON_OFF" }
    if (switchIndex != null && switchIndex != -1) {
      deviceStates!![switchIndex].value = "1"
    } else {
      deviceStates!!.add(ControlState(deviceId, "ON_OFF", "1", null, null))
    }
    ControlFragment.getInstance3().updateControlState("COLOR", deviceId, value)
    ControlFragment.getInstance3().updateControlState("ON_OFF", deviceId, "1")
    val position = devices!!.indexOfFirst { it.id == deviceId }
    // If the row is off-screen the holder is null, and only the lists change; the color then shows
    // on the next bind.
    val holder = recyclerView.findViewHolderForAdapterPosition(position) as? ViewHolder
    // Recolors the visible button directly, without a rebind; current on a GradientDrawable is the
    // drawable itself.
    val background = holder?.lightButton?.background?.current as? GradientDrawable
    background?.setColor(Color.argb(255, red, green, blue))
    // Listing the id makes later binds of this row blink too, until the animation end removes it
    // through the fragment.
    updatedControlDevices?.add(deviceId)
    holder?.switchView?.startAnimation(animation)
  }

  /**
   * Same flow as setColorAndName for LEVEL: upsert the level, force ON_OFF to "1", notify the
   * fragment, then blink the visible row, leaving the button color unchanged.
   */
  override fun setDeviceLevel(deviceId: String, level: String) {
    val stateIndex = deviceStates?.indexOfFirst { it.deviceId == deviceId && it.key == "LEVEL" }
    if (stateIndex != null && stateIndex != -1) {
      deviceStates!![stateIndex].value = level
    } else {
      deviceStates!!.add(ControlState(deviceId, "LEVEL", level, null, null))
    }
    val switchIndex = deviceStates?.indexOfFirst { it.deviceId == deviceId && it.key == "ON_OFF" }
    if (switchIndex != null && switchIndex != -1) {
      deviceStates!![switchIndex].value = "1"
    } else {
      deviceStates!!.add(ControlState(deviceId, "ON_OFF", "1", null, null))
    }
    ControlFragment.getInstance3().updateControlState("LEVEL", deviceId, level)
    ControlFragment.getInstance3().updateControlState("ON_OFF", deviceId, "1")
    val position = devices!!.indexOfFirst { it.id == deviceId }
    val holder = recyclerView.findViewHolderForAdapterPosition(position) as? ViewHolder
    updatedControlDevices?.add(deviceId)
    holder?.switchView?.startAnimation(animation)
  }

  /**
   * A null device list counts as empty.
   */
  override fun getItemCount(): Int {
     if (devices != null) {
       return devices!!.size
     }
    return 0
  }
}
