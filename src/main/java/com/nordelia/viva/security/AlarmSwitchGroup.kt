/*
 * Makes alarm switch views act like radio buttons: each added switch gets this group as its click
 * listener, so clicking a switch leaves only that one selected.
 */
package com.nordelia.viva.security

import android.view.View

class AlarmSwitchGroup : View.OnClickListener {

    private val switches = ArrayList<AlarmSwitchView>()

    fun addSwitch(switchView: AlarmSwitchView) {
        // Duplicates are skipped, so a switch is listed and wired only once.
        if (!switches.contains(switchView)) {
            switches.add(switchView)
            switchView.setOnClickListener(this)
        }
    }

    // Selects the clicked switch and deselects all the others
    override fun onClick(view: View?) {
        view?.let {
            if (!view.isSelected) {
                for (s in switches) {
                    s.isSelected = s == view
                }
            }
        }
    }


}
