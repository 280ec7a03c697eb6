/*
 * Wraps the bottom navigation bar: it maps menu item taps to Tab values and forwards them to the
 * hosting context, which must implement OnTabInteractionListener. It also keeps a numbered badge
 * on the settings item, swaps the security icon by alarm state, and shows or hides the bar
 * together with its container. The bar starts hidden. Each construction stores itself in the
 * companion instance, so the companion returns the most recently built controller.
 */
package com.nordelia.viva

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.nordelia.viva.security.AlarmState2

class BottomNavigationController(context: Context, layout: RelativeLayout) {

    interface OnTabInteractionListener {
        fun onTabSelected(tab: Tab): Boolean
    }

    enum class Tab(val tabName: String) {
        STATUS("status"),
        CONTROL("control"),
        SECURITY("security"),
        THERMO("thermo"),
        SETTINGS("settings")
    }

    private var listener: OnTabInteractionListener? = null
    private val bottomNavigationView: BottomNavigationView
    private val navigationContainer: RelativeLayout
    /**
     * Last badge number shown. It is kept after the settings tab removes the badge, so the badge
     * can be shown again when the user leaves that tab.
     */
    private var badgeCount = 0

    init {
        instance = this

        if (context is OnTabInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnBottomNavigationInteractionListener")
        }

        bottomNavigationView = layout.findViewById(R.id.navigation_bar)
        navigationContainer = layout.findViewById(R.id.navigation_container)
        setVisible2(false)
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            if (item.itemId != R.id.settings_item && badgeCount > 0) {
                showSettingsBadge(badgeCount, context)
            }

            when (item.itemId) {
                R.id.home_item -> {
                    return@setOnNavigationItemSelectedListener selectTab(Tab.STATUS)
                }
                R.id.controls_item -> {
                    return@setOnNavigationItemSelectedListener selectTab(Tab.CONTROL)
                }
                R.id.temperature_item -> {
                    return@setOnNavigationItemSelectedListener selectTab(Tab.THERMO)
                }
                R.id.security_item -> {
                    return@setOnNavigationItemSelectedListener selectTab(Tab.SECURITY)
                }
                R.id.settings_item -> {
                    removeSettingsBadge()
                    return@setOnNavigationItemSelectedListener selectTab(Tab.SETTINGS)
                }
            }
            // Unknown item ids still count as a handled selection.
            return@setOnNavigationItemSelectedListener true
        }
    }

    fun setVisible2(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        bottomNavigationView.visibility = visibility
        navigationContainer.visibility = visibility
    }

    fun setVisible(visible: Boolean) = setVisible2(visible)

    fun isVisible(visible: Boolean) = setVisible2(visible)

    /**
     * Reads only the bar's visibility, not the container's. The JvmName setters avoid JVM clashes
     * with the setVisible and setVisible2 functions.
     */
    var isVisible: Boolean
        get() = bottomNavigationView.visibility == View.VISIBLE
        @JvmName("setVisibleProperty") set(value) = setVisible2(value)

    var isVisible2: Boolean
        get() = isVisible
        @JvmName("setVisible2Property") set(value) = setVisible2(value)

    fun showSettingsBadge(number: Int, context: Context) {
        badgeCount = number
        // Zero also resets badgeCount, so the badge does not return when switching tabs.
        if (number == 0) {
            removeSettingsBadge()
        } else {
            val badge = bottomNavigationView.getOrCreateBadge(R.id.settings_item)
            badge.number = number

            bottomNavigationView.getBadge(R.id.settings_item)
                ?.backgroundColor = ContextCompat.getColor(context, R.color.notificationNumberBackground)
            bottomNavigationView.getBadge(R.id.settings_item)?.badgeTextColor =
                ContextCompat.getColor(context, R.color.notificationNumberFont)
        }
    }

    fun updateSecurityIcon(context: Context, alarmStatus: AlarmState2) {
        val menuSecurity: MenuItem = bottomNavigationView.menu.findItem(R.id.security_item)

        // States other than the three listed leave the current icon unchanged.
        when (alarmStatus) {
            AlarmState2.DISARMED -> menuSecurity.icon = AppCompatResources.getDrawable(
                context, R.drawable.icon_security_unarmed
            )
            AlarmState2.ARMED -> menuSecurity.icon = AppCompatResources.getDrawable(
                context, R.drawable.icon_security_armed
            )
            AlarmState2.PARTIALLY_ARMED -> menuSecurity.icon = AppCompatResources.getDrawable(
                context, R.drawable.icon_security_partially_armed
            )
            else -> {}
        }
    }

    private fun selectTab(tab: Tab): Boolean {
        // Returns false when no listener is set, which rejects the selection; the init block
        // always sets one or throws.
        return listener?.onTabSelected(tab) ?: false
    }

    fun removeSettingsBadge() {
        bottomNavigationView.removeBadge(R.id.settings_item)
    }

    fun getSelectedItemId(): Int {
        return bottomNavigationView.selectedItemId
    }

    fun selectHome() {
        // Setting selectedItemId behaves like a tap, so the item-selected listener and the tab
        // callback run.
        bottomNavigationView.selectedItemId = R.id.home_item
    }

    fun selectSettings() {
        bottomNavigationView.selectedItemId = R.id.settings_item
    }

    fun showSecurityItem(visible: Boolean, context: Context) {
        val secutiryMenu = bottomNavigationView.menu.findItem(R.id.security_item)
        secutiryMenu.isVisible = visible
    }

    companion object {
        lateinit var instance: BottomNavigationController

        /**
         * Renamed for the JVM because the instance property's getter already compiles to
         * getInstance(). Before any controller is built this throws, since instance is lateinit.
         */
        @JvmName("requireInstance")
        fun getInstance(): BottomNavigationController = instance
    }
}
