/*
 * Hosts two event log tabs, all events and protection events, in a ViewPager linked to a
 * TabLayout, shown as a full-screen layer that the close button dismisses through MainActivity.
 * While resumed it is registered as a listener on the shared EventLogState, and shows or hides a
 * progress bar when onRefresh reports loading; it unregisters in onStop. resetToInitialPosition
 * jumps back to the first tab.
 */
package com.nordelia.viva.events

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.util.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R

class EventLogFragment : Fragment(), EventLogListener {

    // Behavior 1: only the current page is resumed
    inner class EventLogsPagerAdapter(mgr: FragmentManager) : FragmentStatePagerAdapter(mgr, 1) {

        override fun getCount(): Int {
            // There are two fixed pages: position 0 is AllLogsFragment and any other position is
            // SecurityLogsFragment, with titles to match.
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if (position == 0) AllLogsFragment() else SecurityLogsFragment()
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 0) getString(R.string.event_log_all) else getString(R.string.event_log_protection)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_log, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The listener is added in onResume and removed in onStop, so no refreshes arrive after
        // the fragment stops.
        EventLogState.instance().addListener(this)
    }

    override fun onStop() {
        super.onStop()
        EventLogState.instance().removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch, so taps don't pass through to views beneath the
        // event log.
        view.setOnTouchListener { _, _ -> true }
        view.findViewById<ImageButton>(R.id.close).setOnClickListener { MainActivity.getInstance().showEventLog(false) }

        val adapter = EventLogsPagerAdapter(childFragmentManager)

        view.findViewById<ViewPager>(R.id.viewPager).also {
            it.adapter = adapter
            // With two pages and a limit of 2, both pages stay alive once created.
            it.offscreenPageLimit = 2
        }
        view.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view.findViewById(R.id.viewPager))
    }

    override fun onRefresh(isLoading: Boolean) {
        super.onRefresh(isLoading)
        if (isLoading) {
            // requireView throws when no view exists, so this depends on being called only while
            // registered, between onResume and onStop.
            ViewUtils.show(requireView().findViewById<ProgressBar>(R.id.progressBar))
        } else {
            ViewUtils.hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
    }

    fun resetToInitialPosition() {
        // Does nothing if the view or pager is absent; false switches the page without a scroll
        // animation.
        view?.findViewById<ViewPager>(R.id.viewPager)?.setCurrentItem(0, false)
    }

    companion object {
        const val TAG = "EventLogFragment"

        @JvmStatic
        fun newInstance(): EventLogFragment {
            return EventLogFragment()
        }
    }
}
