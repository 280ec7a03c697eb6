/*
 * An alarm switch with an extra white text line placed under the status label, which shows only
 * while the view is flagged. The base initializer never calls setIsFlagged, so the override below
 * runs only after insuranceText is assigned. Init then applies the current flag to set the line's
 * starting visibility.
 */
package com.nordelia.viva.security

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.nordelia.viva.R

class InsuranceSwitchView(context: Context, attrs: AttributeSet) :
    AlarmSwitchView(context, attrs) {

    private val insuranceText: AppCompatTextView

    init {
        // The switch's own attribute set is passed, so this text view also reads the styling
        // written on the switch.
        insuranceText = AppCompatTextView(context, attrs)
        // ConstraintLayout constraints refer to views by ID, so the new view needs a generated
        // one.
        insuranceText.id = View.generateViewId()
        insuranceText.text = context.getString(R.string.einsurance_plus_insurance)
        insuranceText.setTextColor(Color.WHITE)

        val constraintParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = id
            endToEnd = id
            // This puts the extra line directly below the inflated status label.
            topToBottom = findViewById<AppCompatTextView>(R.id.status).id
        }
        addView(insuranceText, constraintParams)

        // The flag is still false here, so the extra line starts hidden.
        setIsFlagged(flag)
    }

    override fun setIsFlagged(flagged: Boolean) {
        super.setIsFlagged(flagged)
        // GONE rather than INVISIBLE, so an unflagged switch keeps no empty space for the line.
        insuranceText.visibility = if (flagged) View.VISIBLE else View.GONE
    }
}
