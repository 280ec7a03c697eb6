/*
 * A TextView that shows the target temperature next to a SeekArc's thumb. Its constructor styles
 * it from theme attributes, leaves it INVISIBLE, and measures a wide sample string to fix
 * textWidth. positionLabel places it left of, above or right of the thumb by comparing
 * startCircularDegree with two thresholds, then writes the result as absolute margins into a
 * ConstraintSet. The view needs an id and must be a child of the layout passed in.
 */
package app.thermostat.ui

import android.content.Context
import android.graphics.Point
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import app.layout.LayoutConfig
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.ui.ThermostatFragment
import com.triggertrap.seekarc.SeekArc

class TargetTemperatureView(context: Context) : TextView(context) {
    /**
     * Replaced by the measured width in applyStyle. It is used as the label's constrained width
     * and to shift the left placement.
     */
    private var textWidth: Int = 70

    init {
        applyStyle()
    }

    /**
     * The view is not yet attached at this point, so rootView is the view itself. Raw pixel counts
     * carry no mode bits, so they act as UNSPECIFIED measure specs and the text is measured at its
     * natural width.
     */
    private fun measureRootView() {
        val displayWidth = resources.displayMetrics.widthPixels
        val displayHeight = resources.displayMetrics.heightPixels
        val point = Point(displayWidth, displayHeight)
        rootView.measure(point.x, point.y)
    }

    private fun applyStyle() {
        this.visibility = View.INVISIBLE
        val value = TypedValue()
        context.theme.resolveAttribute(
            R.attr.targetTemperatureFont,
            value,
            true
        )
        val fontResourceId = value.resourceId
        val font =
            try {
                // Throws when the theme does not define the attribute (resourceId 0) or the font
                // cannot be loaded. The bundled inter_medium font is used instead.
                ResourcesCompat.getFont(context, fontResourceId)
            } catch (e: Exception) {
                ResourcesCompat.getFont(context, R.font.inter_medium)
            }
        typeface = font
        gravity = Gravity.CENTER_VERTICAL
        context.theme.resolveAttribute(R.attr.targetTemperature, value, true)
        // Reads the resolved value's data as a color, so the theme attribute must resolve to a
        // color value.
        val color = value.data
        this.setTextColor(color)

        // standard layouts use the smaller text size
        val textSize =
            if (LayoutConfig.factory.resolveType(context) == LayoutConfig.LayoutType.STANDARD) 16f else 19f
        // setTextSize(float) takes sp units.
        setTextSize(textSize)

        // widest expected label, measured to get the text width
        text = "35.50°"
        measureRootView()
        // The width is measured on the sample text, and that text stays set until something else
        // changes it.
        textWidth = measuredWidth
    }

    fun positionLabel(constraintLayout: ConstraintLayout, seekArc: SeekArc, startCircularDegree: Double) {
        // Midpoint of the arc's range, shifted by the minimum temperature.
        val offset = seekArc.max / 2.0 + ThermostatFragment.minTemperature
        val coordinates = seekArc.thumbCenter
        var displayNumber = 32
        val margin: Int
        val separator: Int
        // Three sizings: non-standard layouts get the larger box, standard layouts at density 1
        // use 16/8, and other densities use 4/0. Every value is multiplied by the density.
        if (LayoutConfig.factory.resolveType(context) != LayoutConfig.LayoutType.STANDARD) {
            margin = 18
            displayNumber = 48
            separator = 8
        } else if (VivaUtils.getDensity() != 1) {
            margin = 4
            separator = 0
        } else {
            margin = 16
            separator = 8
        }
        val scaledMargin = margin * VivaUtils.getDensity()
        val scaledSeparator = separator * VivaUtils.getDensity()
        val textWidthDp = displayNumber * VivaUtils.getDensity()
        val radius = textWidthDp / 2.0
        val constraints = ConstraintSet()
        constraints.clone(constraintLayout)
        // Example: with max 20 and minTemperature 5, offset is 15, part1 = 3*20/8 = 7.5 and part2
        // = 5*20/8 = 12.5. A degree of 10 then falls in the middle band.
        val part1 = 3 * (offset + ThermostatFragment.minTemperature) / 8
        val part2 = 5 * (
            ThermostatFragment.minTemperature + offset
            ) / 8
        var targetX: Double
        var targetY: Double
        if (startCircularDegree < part1) {
            // Left placement: the label's end sits radius plus margin left of the thumb centre,
            // and end alignment keeps the text against the thumb.
            targetX = coordinates.x - textWidth.toDouble() - radius - scaledMargin
            targetY = coordinates.y - radius
            this.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            this.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        } else if (part1 <= startCircularDegree && startCircularDegree <= part2) {
            targetX = coordinates.x - radius
            // Middle band: the label sits above the thumb, one box height plus radius plus
            // separator higher.
            targetY = coordinates.y - textWidthDp - radius - scaledSeparator
            this.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            // Right placement mirrors the left one, starting radius plus margin right of the thumb
            // centre.
            targetX = coordinates.x + radius + scaledMargin
            targetY = coordinates.y - radius
            this.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        // thumbCenter is relative to the SeekArc, so its position is added to turn the point into
        // the layout's coordinates.
        targetX += seekArc.x
        targetY += seekArc.y
        constraints.constrainHeight(id, textWidthDp)
        constraints.constrainWidth(id, textWidth)
        // Both offsets are margins from the parent's top and start edges, and toInt drops any
        // fraction.
        constraints.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, targetY.toInt())
        constraints.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, targetX.toInt())
        constraints.applyTo(constraintLayout)
    }
}
