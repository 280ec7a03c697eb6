/*
 * Shows the climate-mode and fan-speed labels of an AC settings strip inside a ConstraintLayout
 * and passes taps on them to a listener. setModes turns two support flags into a DisplayMode.
 * update then writes both labels and rebuilds the constraints for that mode, so setModes has to
 * run first for the layout to match the device. hideAll, showAll, animateOut and resetViews act on
 * all five views directly and bypass the constraint set. setRestricted changes only the fan-speed
 * label.
 */
package app.thermostat.ui

import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.util.ViewUtils
import app.util2.CollectionUtils
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.FanSpeed

/**
 * tvClimate's parent must be a ConstraintLayout, because updateLayout casts it. The separator and
 * acBackground must be in that same layout, because constraints are connected to their ids.
 */
class AcSettingsPanel(
    private val acBackground: View,
    private val tvClimate: AppCompatTextView,
    private val tvFanSpeed: AppCompatTextView,
    private val button: ImageButton,
    private val separator: View,
    private val listener: AcSettingsListener?
) : View.OnClickListener {

    enum class DisplayMode {
        BOTH,
        CLIMATE,
        FAN_SPEED,
        NONE
    }

    /**
     * Starts at NONE, so calling update before setModes hides every view.
     */
    private var mode = DisplayMode.NONE

    interface AcSettingsListener {
        /**
         * onClick calls this without an argument, so every tap from this panel reports tab 0.
         */
        fun onAcSettingsClicked(tab: Int = 0)
    }

    init {
        tvClimate.setOnClickListener(this)
        tvFanSpeed.setOnClickListener(this)
        button.setOnClickListener(this)
    }

    /**
     * Both labels and the button share this handler, and which view was tapped is not used.
     */
    override fun onClick(v: View?) {
        listener?.onAcSettingsClicked()
    }

    /**
     * Both labels get text even when the mode hides one of them. A null value shows the UNDEFINED
     * label.
     */
    fun update(climateMode: ClimateMode?, fanSpeed: FanSpeed?) {
        showClimate(climateMode)
        showFanSpeed(fanSpeed)
        updateLayout()
    }

    /*
     * If both climate modes and fan speeds are supported,
     * show both ac settings as usual.
     *
     * If fan speeds are supported, show only fan speed in the middle
     * and align it to the left so it's in the middle of the whole widget.
     *
     * If climate modes are supported, show only climate mode in the middle
     * and align it to the right so it's in the middle of the whole widget.
     *
     * If neither climate mode nor fan speed is supported, hide everything.
     */
    private fun updateLayout() {

        // clone copies the layout's current constraints, so only the connections and visibilities
        // changed below differ when applyTo commits them.
        val constraintSet = ConstraintSet()
        val constraintLayout = tvClimate.parent as ConstraintLayout
        constraintSet.clone(constraintLayout)

        when (mode) {
            DisplayMode.BOTH -> {
                constraintSet.setVisibility(tvClimate.id, ImageView.VISIBLE)
                // In BOTH, climate ends at the separator's start and fan speed starts at its end,
                // so the two labels sit on either side of the separator.
                constraintSet.connect(
                    tvClimate.id,
                    ConstraintSet.END,
                    separator.id, ConstraintSet.START
                )
                tvClimate.gravity = Gravity.START or Gravity.CENTER_VERTICAL

                constraintSet.setVisibility(separator.id, ImageView.VISIBLE)

                constraintSet.setVisibility(tvFanSpeed.id, ImageView.VISIBLE)
                constraintSet.connect(
                    tvFanSpeed.id,
                    ConstraintSet.START,
                    separator.id, ConstraintSet.END
                )
                tvFanSpeed.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            DisplayMode.CLIMATE -> {
                constraintSet.setVisibility(tvClimate.id, ImageView.VISIBLE)
                // Stretching the climate label to the background's end makes it take the space fan
                // speed would use. CENTER gravity then puts the text in the middle of the strip.
                constraintSet.connect(
                    tvClimate.id,
                    ConstraintSet.END,
                    acBackground.id, ConstraintSet.END
                )
                tvClimate.gravity = Gravity.CENTER

                // Visibility set on a ConstraintSet only takes effect when applyTo runs.
                constraintSet.setVisibility(separator.id, ImageView.GONE)

                constraintSet.setVisibility(tvFanSpeed.id, ImageView.GONE)
            }
            DisplayMode.FAN_SPEED -> {
                constraintSet.setVisibility(tvClimate.id, ImageView.GONE)

                constraintSet.setVisibility(separator.id, ImageView.GONE)

                // Starting at the background's start lets the fan-speed label cover the climate
                // label's space.
                constraintSet.setVisibility(tvFanSpeed.id, ImageView.VISIBLE)
                constraintSet.connect(
                    tvFanSpeed.id,
                    ConstraintSet.START,
                    acBackground.id, ConstraintSet.START
                )
                tvFanSpeed.gravity = Gravity.CENTER
            }
            DisplayMode.NONE -> {
                // The other branches set visibility only for the two labels and the separator. The
                // background and button hidden here therefore stay gone until showAll is called.
                hideAll()
                // views are hidden directly, no constraint set to apply
                return
            }
            // don't allow dummy else branch, list all cases when in the
            // future any new enum will be added
        }
        constraintSet.applyTo(constraintLayout)
    }

    private fun showClimate(climateMode: ClimateMode?) {
        @StringRes val label = climateMode?.labelId ?: ClimateMode.UNDEFINED.labelId
        // FROM_HTML_MODE_LEGACY turns the <b> tag into a bold span. A prefix P and a label L
        // render as bold P, a space, then plain L.
        val payload = "<b>${tvClimate.context.getString(R.string.ac_settings_mode)}</b> ${
            tvClimate.context.getString(
                label
            )
        }"
        val span = HtmlCompat.fromHtml(payload, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ViewUtils.setText(tvClimate, span)
    }

    private fun showFanSpeed(fanSpeed: FanSpeed?) {
        @StringRes val label = fanSpeed?.labelId ?: FanSpeed.UNDEFINED.labelId
        // Builds the same bold-prefix format as showClimate, using tvClimate's context to load the
        // strings.
        val payload =
            "<b>${tvClimate.context.getString(R.string.ac_settings_fan_speed)}</b> ${
                tvClimate.context.getString(
                    label
                )
            }"
        val span = HtmlCompat.fromHtml(payload, HtmlCompat.FROM_HTML_MODE_LEGACY)
        ViewUtils.setText(tvFanSpeed, span)
    }

    /**
     * Undoes animateOut by stopping any running animation and enabling all five views again.
     */
    fun resetViews() {
        val views: MutableCollection<View> =
            CollectionUtils.arrayListOf(
                arrayOf(acBackground, tvClimate, tvFanSpeed, button, separator)
            )
        with(views.iterator()) {
            forEach {
                it.clearAnimation()
                it.isEnabled = true
            }
        }
    }

    fun hideAll() {
        acBackground.visibility = View.GONE
        tvClimate.visibility = View.GONE
        tvFanSpeed.visibility = View.GONE
        button.visibility = View.GONE
        separator.visibility = View.GONE
    }

    /**
     * Maps the flags as (true, true) to BOTH, (true, false) to CLIMATE, (false, true) to FAN_SPEED
     * and (false, false) to NONE. The new mode takes effect at the next update.
     */
    fun setModes(climateSupported: Boolean, fanSpeedSupported: Boolean) {
        mode = if (climateSupported && fanSpeedSupported) {
            DisplayMode.BOTH
        } else if (climateSupported && !fanSpeedSupported) {
            DisplayMode.CLIMATE
        } else if (!climateSupported && fanSpeedSupported) {
            DisplayMode.FAN_SPEED
        } else {
            DisplayMode.NONE
        }
    }

    /**
     * A disabled view does not deliver clicks. While restricted, taps on the fan-speed label no
     * longer reach the listener, but the climate label and button still do.
     */
    fun setRestricted(isRestricted: Boolean) {
        tvFanSpeed.isEnabled = !isRestricted
        val textColor = if (isRestricted) R.color.ac_settings_restricted_text
        else R.color.ac_settings_text
        @ColorInt val color = ContextCompat.getColor(tvFanSpeed.context, textColor)
        tvFanSpeed.setTextColor(color)
    }

    fun showAll() {
        acBackground.visibility = View.VISIBLE
        tvClimate.visibility = View.VISIBLE
        tvFanSpeed.visibility = View.VISIBLE
        button.visibility = View.VISIBLE
        separator.visibility = View.VISIBLE
    }

    /**
     * Every view is disabled, but only VISIBLE ones animate, and they all share the same Animation
     * instance. resetViews reverses this.
     */
    fun animateOut(animation: Animation) {
        val views: MutableCollection<View> =
            CollectionUtils.arrayListOf(
                arrayOf(acBackground, tvClimate, tvFanSpeed, button, separator)
            )
        with(views.iterator()) {
            forEach {
                it.isEnabled = false
                if (it.visibility == View.VISIBLE) it.startAnimation(animation)
            }
        }
    }
}
