/*
 * A compound switch view that inflates an icon and a label, takes its on and off images and its
 * label text from XML attributes, and redraws both parts from the selected state. A tap on the
 * icon or the label runs the whole view's performClick. Every setSelected call tells any
 * registered listener before the icon and text colour change. The flag value is only stored here,
 * so subclasses can act on it.
 */
package com.nordelia.viva.security

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.nordelia.viva.R
import java.util.Locale

open class AlarmSwitchView(
    context: Context,
    attrs: AttributeSet,
) : ConstraintLayout(context, attrs) {

    /**
     * This stays null until setOnSwitchedListener is called, so selection changes made during init
     * reach no one.
     */
    private var switchListener: AlarmSwitchListener? = null

    /**
     * Starts false and changes only through setIsFlagged; it is protected so subclasses can read
     * it.
     */
    protected var flag: Boolean = false

    /**
     * A value of -1 means no usable image was given; the selected branch then clears the icon
     * instead of setting it.
     */
    private val onImageResId: Int
    private val offImageResId: Int

    init {
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        View.inflate(context, R.layout.view_alarm_switch, this)

        @SuppressLint("CustomViewStyleable") val typedArray =
            context.theme.obtainStyledAttributes(attrs, R.styleable.AlarmSwitchView, 0, 0)
        onImageResId = try {
            // getResourceId returns the -1 default when the attribute is absent; an exception also
            // gives -1.
            typedArray.getResourceId(R.styleable.AlarmSwitchView_onImage, -1)
        } catch (e: Exception) {
            -1
        }
        offImageResId = try {
            typedArray.getResourceId(R.styleable.AlarmSwitchView_offImage, -1)
        } catch (e: Exception) {
            -1
        }
        // The view starts unselected, so it shows the off image; without that image the icon keeps
        // the layout's own drawable.
        if (offImageResId > -1) {
            findViewById<ImageView>(R.id.status_icon).setImageResource(offImageResId)
        }
        findViewById<AppCompatTextView>(R.id.status).text = try {
            // A missing attribute gives null, which leaves the label empty; any text is
            // upper-cased in the default locale.
            typedArray.getString(R.styleable.AlarmSwitchView_customText)?.uppercase(Locale.getDefault())
        } catch (e: Exception) {
            String()
        }
        // All attribute reads must finish before this; the array must not be used after it is
        // recycled.
        typedArray.recycle()
        background =
            ContextCompat.getDrawable(context, R.drawable.alarm_switch_background)

        for (view in arrayOf(
            findViewById<ImageView>(R.id.status_icon),
            findViewById<AppCompatTextView>(R.id.status)
        )) {
            // A click listener makes a child clickable, so the child takes the tap; forwarding it
            // keeps the switch's own click handling working.
            view.setOnClickListener { forwardClick(this, it) }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Enabled state spreads to the direct children, so the icon and label enable and disable
        // along with the switch.
        for (child in children) {
            child.isEnabled = enabled
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // The listener fires before the visuals update and on every call, even when the value has
        // not changed.
        switchListener?.onSwitchChanged(this, selected)
        // Example: selecting with no onImage attribute clears the icon and colours the label with
        // the headline colour.
        if (selected) {
            if (onImageResId > -1) {
                findViewById<ImageView>(R.id.status_icon).setImageResource(onImageResId)
            } else {
                findViewById<ImageView>(R.id.status_icon).setImageDrawable(null)
            }
            findViewById<AppCompatTextView>(R.id.status).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.securityHeadlineText
                )
            )
            return
        }

        if (offImageResId > -1) {
            findViewById<ImageView>(R.id.status_icon).setImageResource(offImageResId)
        } else {
            findViewById<ImageView>(R.id.status_icon).setImageDrawable(null)
        }
        findViewById<AppCompatTextView>(R.id.status).setTextColor(
            ContextCompat.getColor(
                context,
                R.color.securitySubheadlineText
            )
        )
    }

    // A click on the icon or the label counts as a click on the whole switch
    private fun forwardClick(v: AlarmSwitchView, child: View) {
        v.performClick()
    }

    /**
     * Passing null unregisters the current listener.
     */
    fun setOnSwitchedListener(listener: AlarmSwitchListener?) {
        switchListener = listener
    }

    /**
     * Open so subclasses can tie extra views to the flag; the base class only stores it.
     */
    open fun setIsFlagged(flagged: Boolean) {
        flag = flagged
    }
}
