/*
 * Hosts a dimming overlay and a bottom drawer container for BottomDrawerFragment instances inside
 * a FragmentActivity. A fragment is first attached by tag and then opened with
 * showFragmentWithArgs, which records activeTag only if opening succeeds. That tag marks the
 * drawer as open and lets overlay taps and dismissDeferred find the fragment to hide. hide fades
 * the overlay out and clears the tag.
 */
package com.nordelia.viva

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import app.ui.BottomDrawerFragment

class DrawerCompartmentView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Tag of the open drawer fragment, or null when none is open; at most one is open at a time.
     */
    private var activeTag: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_drawer_compartment, this)
        // A tap on the overlay hides the open drawer fragment. The context is cast to
        // FragmentActivity here and below.
        findViewById<View>(ResourceIds.drawerOverlay).setOnClickListener { v ->
            if (activeTag != null) {
                (context as FragmentActivity).run {
                    supportFragmentManager.fragments.find { it.tag == activeTag }?.let {
                        (it as BottomDrawerFragment).hide()
                    }
                }
            }
        }
    }

    private fun hideAndReset() {
        findViewById<View>(ResourceIds.drawerOverlay).visibility = View.GONE
        activeTag = null
    }

    fun hide() {
        findViewById<View>(ResourceIds.drawerOverlay).apply {
            // The end action runs only if the fade is not cancelled, so a later show cancels the
            // pending reset.
            animate().cancel()
            animate().alpha(0f).setDuration(100).withEndAction {
                hideAndReset()
            }.start()
        }
    }

    fun show() {
        findViewById<View>(ResourceIds.drawerOverlay).apply {
            animate().cancel()
            visibility = View.VISIBLE
            // Resetting alpha to 0 makes the fade-in start from transparent even if a fade-out was
            // mid-way.
            alpha = 0f
            animate().alpha(1f).setDuration(100).start()
        }
    }

    fun dismissDeferred() {
        Handler(Looper.getMainLooper()).post {
            if (activeTag != null) {
                (context as FragmentActivity).run {
                    supportFragmentManager.fragments.find { it.tag == activeTag }?.let {
                        (it as BottomDrawerFragment).hide()
                    }
                }
            }
        }
    }

    val isOpen: Boolean
        get() = activeTag != null

    fun showFragmentInPreferredContainer(fragment: BottomDrawerFragment, tag: String) {
        val container = findViewById<FrameLayout?>(ResourceIds.drawerFrame)
        // Falls back to the drawer container id when no drawerFrame view exists inside this
        // layout.
        val containerId = container?.id ?: R.id.bottom_nav_drawer_container
        attachFragment(fragment, tag, containerId)
    }

    fun showFragmentInDrawer(fragment: BottomDrawerFragment, tag: String) {
        attachFragment(fragment, tag, R.id.bottom_nav_drawer_container)
    }

    private fun attachFragment(fragment: BottomDrawerFragment, tag: String, containerId: Int) {
        fragment.setDrawerView(this)
        (context as FragmentActivity).supportFragmentManager.apply {
            val old = findFragmentByTag(tag)
            // A fragment already under the same tag is removed in the same transaction, so the tag
            // stays unique; commit applies the change later.
            beginTransaction().apply { if (old != null) remove(old) }.add(containerId, fragment, tag).commit()
        }
    }

    fun showFragmentWithArgs(tag: String, args: Bundle, listener: DeviceActions) {
        Handler(Looper.getMainLooper()).post {
            // Requests are dropped while another drawer is open or when no fragment with this tag
            // has been added yet.
            if (activeTag == null) {
                val fragment = (context as FragmentActivity).supportFragmentManager.fragments.find {
                    it.tag == tag
                } as BottomDrawerFragment?

                fragment?.let { f ->
                    if (f.open(args, listener)) {
                        activeTag = tag
                    }
                }
            }
        }
    }
}
