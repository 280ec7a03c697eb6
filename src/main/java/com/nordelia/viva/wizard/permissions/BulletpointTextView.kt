/*
 * A TextView that fixes its colour, its 14sp size and the inter_regular font when constructed, so
 * each bullet line looks the same.
 */
package com.nordelia.viva.wizard.permissions

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.nordelia.viva.R

class BulletpointTextView(context: Context, attributeSet: AttributeSet) :
    AppCompatTextView(context, attributeSet) {
    init {
        setTextColor(ContextCompat.getColor(context, R.color.subHeadlineText))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        typeface = ResourcesCompat.getFont(context, R.font.inter_regular)
    }
}
