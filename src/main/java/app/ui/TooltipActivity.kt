/*
 * Keeps one text tooltip in a RelativeLayout container supplied by the subclass and shows it next
 * to a view or centered, hiding it again after 4 seconds. setContainer must be called before
 * onStart, which creates the tooltip once and adds it to that container. showTooltip defers the
 * work by 50 ms; displayTooltip then sets the text, positions the tooltip through its layout
 * params and schedules the hide on a shared handler.
 */
package app.ui

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.nordelia.viva.R

abstract class TooltipActivity : AppCompatActivity() {
     public fun createTooltipView() {
        val tt = AppCompatTextView(this);
        this.tooltipView = tt;

        tt.minWidth = dpToPx(120);
        tt.minHeight = dpToPx(50);
        tt.maxHeight = dpToPx(120);
        // 1 is uniform autosizing, so the text shrinks to fit within the min and max sizes set
        // above.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(tt, 1);

        tt.background = resources.getDrawable(R.drawable.bottomcenter_tooltip)
        tt.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), dpToPx(20));
        tt.gravity = Gravity.CENTER;
        tt.visibility = View.GONE;
        tt.elevation = dpToPx(2).toFloat()
        tt.setTextColor(resources.getColor(R.color.tooltipText))

        this.container!!.addView(tt);
    }

    override fun onStart() {
        if (this.tooltipView == null) createTooltipView();
        super.onStart()
    }

    private var tooltipView: AppCompatTextView? = null;
    private var container: RelativeLayout? = null
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * A single runnable on one handler lets removeCallbacks cancel the previously scheduled hide.
     */
    private val hideRunnable = Runnable { hideTooltip(this) }


    /*
    show the error message in the tooltip after a short delay, placed next to
    the given view, or centered when there is no view; always returns false
     */
    public fun showTooltip(
        view: View?,
        parentLayout:ConstraintLayout,
        errorMessage: String
    ): Boolean {
        // Each call gets its own post that is never cancelled, so if several calls come within 50
        // ms, each displays and the last one's text and position remain.
        Handler(Looper.getMainLooper()).postDelayed({
            displayTooltip(this, errorMessage, view, parentLayout)
        }, 50)

        return false;
    }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // DENSITY_DEFAULT is 160; at 480 dpi, 120 dp gives 120 * 480 / 160 = 360 px, with integer
        // division dropping any fraction.
        return dp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT
    }

    private fun displayTooltip(
        activity: TooltipActivity,
        errorMessage: String,
        view: View?,
        parentLayout: ConstraintLayout
    ) {
        // INVISIBLE keeps the view in layout but unseen while its text and params change.
        activity.tooltipView!!.visibility = View.INVISIBLE;

        activity.tooltipView!!.background = ContextCompat.getDrawable(activity, R.drawable.bottomcenter_tooltip)
        activity.tooltipView!!.text = errorMessage

        positionTooltip(activity, parentLayout, view)
        activity.tooltipView!!.visibility = View.VISIBLE;

        // Each display cancels any pending hide and schedules its own hide 4 s later.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 4000)
    }

    private fun hideTooltip(activity: TooltipActivity) {
        activity.tooltipView!!.visibility = View.GONE;
    }


    public fun setTooltipVisible(visible:Boolean) {
        this.tooltipView?.visibility = if(visible){ View.VISIBLE }else{ View.GONE }
    }

    protected fun setContainer(container: RelativeLayout?) {
        this.container = container;
    }

    private fun positionTooltip(
        activity: TooltipActivity,
        parentLayout: ConstraintLayout,
        view: View?
    ) {
        val params = activity.tooltipView!!.layoutParams as RelativeLayout.LayoutParams
        // A center rule left by an earlier call without a view would override the margins, so it
        // is removed first.
        params.removeRule(RelativeLayout.CENTER_IN_PARENT)

        if (view != null) {
            val rect = Rect()
            view!!.getDrawingRect(rect);

            // Converts the view's drawing rect into parentLayout coordinates, and view must be a
            // descendant of parentLayout; for a view at left 100, top 300, the margins become left
            // 150, top 300 px.
            parentLayout.offsetDescendantRectToMyCoords(view, rect);

            //compute the params
            params.setMargins(rect.left + 50, rect.top, 0, 0);
        } else {
            //display in middle of phone
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }


        // Reassigning the params requests a new layout so the changed rules and margins take
        // effect.
        activity.tooltipView!!.layoutParams = params
    }
}
