/*
 * Base for event-log actions: each has a label string resource and a button style that pairs a
 * background drawable with a text color, and subclasses perform the action with an optional
 * listener.
 */
package com.nordelia.viva.events

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.nordelia.viva.R

abstract class Action(@StringRes val label: Int = R.string.event_log_action_generic, val buttonStyle: ButtonStyle = ButtonStyle.BASIC) {
    enum class ButtonStyle(@DrawableRes val buttonBackground: Int, @ColorRes val buttonTextColor: Int) {
        BASIC(R.drawable.button_general_resolve, android.R.color.white),
        CLAIM(R.drawable.button_general_border_accent, R.color.accentColor)
    }

    abstract fun performAction(context: Context, actionListener: ActionListener? = null)
}
