/*
 * Shows every log unchanged through an identity filter and repopulates the adapter asynchronously
 * on each log update.
 */
package com.nordelia.viva.events

class AllLogsFragment : FilteredLogsFragment(object : EventLogFilter {
    override fun filter(logs: ArrayList<Event>): ArrayList<Event> = logs
}) {
    override fun onNeosuranceLogsUpdated() {
        super.onNeosuranceLogsUpdated()
        populateAdapterAsync()
    }
}
