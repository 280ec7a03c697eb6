/*
 * Compound row that inflates view_intrusion_row into itself and, at construction, fills its logo
 * and label from attributes 0 and 1 of the IntrusionRowView styleable. Afterwards, callers update
 * the row through setLabel, setLogo and setText, and each setter looks up its child view by id on
 * every call.
 */
package com.nordelia.viva.events

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

/*
 * View representing one intrusion event
 * (logo, label and text)
 */
class IntrusionRowView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    init {
        inflate(context, R.layout.view_intrusion_row, this)
        val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.IntrusionRowView,
                0, 0)
        // attribute index 0: logo drawable, index 1: label string
        val iconResId = try {
            // An absent attribute returns the -1 default, and a failed lookup is also mapped to
            // -1, so in either case setLogo is skipped.
            a.getResourceId(0, -1)
        } catch (e: Exception) {
            -1
        }
        if (iconResId != -1) {
            setLogo(iconResId)
        }
        val labelId = try {
            a.getResourceId(1, -1)
        } catch (e: Exception) {
            -1
        }
        if (labelId != -1) {
            setLabel(context.getString(labelId))
        }
        a.recycle()
    }

    fun setLabel(label: String) {
        findViewById<AppCompatTextView>(ResourceIds.INTRUSION_ROW_LABEL).text = label
    }

    fun setLogo(resId: Int) {
        // -1 is the same no-resource sentinel used in init, so setLogo(-1) leaves the current
        // image untouched.
        if (resId != -1) {
            findViewById<ImageView>(ResourceIds.INTRUSION_ROW_LOGO).setImageDrawable(ContextCompat.getDrawable(context, resId))
        }
    }

    fun setText(text: String?) {
        findViewById<AppCompatTextView>(ResourceIds.INTRUSION_ROW_TEXT).text = text
    }
}
