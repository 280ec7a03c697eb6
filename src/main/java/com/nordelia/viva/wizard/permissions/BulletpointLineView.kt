/*
 * Inflates the bullet_point_line layout into this ConstraintLayout and sets its bulletpointText
 * child from the view's XML attribute, with setText available for changing the text later.
 */
package com.nordelia.viva.wizard.permissions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class BulletpointLineView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet) {

    init {

        LayoutInflater.from(context).inflate(R.layout.bullet_point_line, this)

        val styledAttributes = context.theme.obtainStyledAttributes(
            attributeSet, R.styleable.BulletpointLineView, 0,
            0
        )

        try {
            // Index 0 of the BulletpointLineView styleable. A missing attribute gives an empty
            // string, and the finally block recycles the TypedArray even if setText throws.
            setText(
                styledAttributes.getString(0)
                    ?: ""
            )
        } catch ( e: Exception) {
            e.printStackTrace()
        } finally {
            styledAttributes.recycle()
        }
    }

    fun setText(text: String) {
        findViewById<BulletpointTextView>(ResourceIds.bulletpointText).text = text
        // Requests a new layout so the parent measures the new text.
        requestLayout()
    }
}
