/*
 * Replaces the Toolbar's built-in title with a centered TextView styled by PageTitleDark, created
 * only when first needed. Every title getter and setter, text color and typeface call goes through
 * getCenteredTitleTextView, which builds the view once, stores it in titleView and adds it as a
 * child with centered gravity. setCenteredTitleTextViewAppearance reads titleView directly, so one
 * of those calls must come first or the non-null assertion throws.
 */
package com.nordelia.viva.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import com.nordelia.viva.R

class CenteredToolbar : Toolbar {
    private var titleView: TextView? = null

    var viewCache = mutableMapOf<Int, View>()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // Lazily creates the centered title view and adds it to the toolbar.
    private fun getCenteredTitleTextView(): TextView {
        return titleView ?: run {
            TextView(context).run {
                // Storing the view in titleView before addView means later calls reuse this child
                // instead of adding another one.
                titleView = this
                this
            }.also {
                TextViewCompat.setTextAppearance(
                    it,
                    R.style.PageTitleDark
                )
                val params = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                )
                params.gravity = Gravity.CENTER
                it.layoutParams = params
                addView(it)
            }

        }
    }

    override fun setTitle(resId: Int) {
        // Resolves the resource to a string and sends it through the CharSequence overload, so the
        // centered view receives it.
        setTitle(resources.getString(resId))
    }

    override fun setTitle(title: CharSequence?) {
        val tv = getCenteredTitleTextView()

        tv.text = title
    }

    override fun getTitle(): CharSequence {
        // Returns the text as a String, and creates an empty centered view if none exists yet.
        return getCenteredTitleTextView().text.toString()
    }

    fun setCenteredTitleTextViewAppearance(styleResId: Int){
        TextViewCompat.setTextAppearance(titleView!!, styleResId)
    }

    override fun setTitleTextColor(color: Int) {
        getCenteredTitleTextView().setTextColor(color)
    }

    fun setTypeface(font: Typeface){
        getCenteredTitleTextView().typeface = font
    }
}
