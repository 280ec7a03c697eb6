/*
 * Rebuilds the row of zone dots below thermo_area_name in a ConstraintLayout. The caller owns
 * zonesControl: each call detaches the dots it lists and refills it with zones new ImageViews. It
 * then lays them out as one packed horizontal chain through a ConstraintSet cloned from the
 * layout. The dot at index selected is highlighted by drawable on the standard layout and by size
 * on the others.
 */
package app.thermostat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.layout.LayoutConfig
import app.util.AppUtils as DisplayUtils
import com.nordelia.viva.R
import java.util.ArrayList

class ThermoZones {
    companion object ThermoZonesLayout {

        fun layoutZoneDots(context: Context, constraintLayout: ConstraintLayout, zonesControl: ArrayList<ImageView>, zones: Int, selected: Int) {
            // Returning on zero leaves the old dots in place and keeps zonesControl[0] below from
            // indexing an empty list.
            if (zones == 0) {
                return
            }

            val layoutType = LayoutConfig.getLayoutType(context)

            val set = ConstraintSet()
            set.clone(constraintLayout)

            for (index in zonesControl.indices) {
                val view = zonesControl[index]
                val parent = view.parent as ViewGroup
                parent.removeView(view)
            }

            zonesControl.clear()

            for (index in 0 until zones) {
                val view = ImageView(context)
                if (layoutType == LayoutConfig.LayoutType.STANDARD) {
                    view.setBackgroundResource(R.drawable.thermo_dot_background)
                } else {
                    view.setBackgroundResource(R.drawable.thermo_dot_background_tablet)
                }
                // The ConstraintSet addresses views only by id, so each new dot needs a unique
                // one.
                view.id = View.generateViewId()
                zonesControl.add(view)
            }

            for (index in zonesControl.indices) {
                val view = zonesControl[index]
                constraintLayout.addView(view)

                // Sizes are dp times density: at density 3, a standard dot is 18 px square, 24 px
                // below the name, and a selected non-standard dot grows from 12 to 24 px with an
                // 18 px gap.
                var height = if (layoutType == LayoutConfig.LayoutType.STANDARD) {
                    6
                } else {
                    4
                }

                var gap = 8

                if (index == selected) {
                    if (layoutType == LayoutConfig.LayoutType.STANDARD) {
                        view.setBackgroundResource(R.drawable.thermo_dot_background_enabled)
                    } else {
                        height = 8
                        gap = 6
                    }
                }

                set.constrainHeight(view.id, height * DisplayUtils.getDensity())
                set.constrainWidth(view.id, height * DisplayUtils.getDensity())

                // Sides are ConstraintSet's TOP (3), BOTTOM (4), START (6) and END (7); 0 is
                // PARENT_ID.
                set.connect(view.id, 3, R.id.thermo_area_name, 4, gap * DisplayUtils.getDensity())

                // The end dots pin to the parent and neighbours link both ways with 4 dp margins,
                // forming the chain; a lone dot is first and last, so it just spans the parent.
                if (index == 0) {
                    set.connect(view.id, 6, 0, 6)
                }

                if (index < zonesControl.size - 1) {
                    set.connect(view.id, 7, zonesControl[index + 1].id, 6, 4 * DisplayUtils.getDensity())
                }

                if (index > 0) {
                    set.connect(view.id, 6, zonesControl[index - 1].id, 7, 4 * DisplayUtils.getDensity())
                }

                if (index == zonesControl.size - 1) {
                    set.connect(view.id, 7, 0, 7)
                }
            }

            // Style 2 is CHAIN_PACKED, set on the chain head, so the dots sit together in the
            // middle instead of spreading out.
            set.setHorizontalChainStyle(zonesControl[0].id, 2)

            set.applyTo(constraintLayout)
        }
    }
}
