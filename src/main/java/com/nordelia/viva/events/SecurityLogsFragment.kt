/*
 * Event log page limited to Security and Intrusion events, which also refilters its list whenever
 * neosurance logs are updated.
 */
package com.nordelia.viva.events

class SecurityLogsFragment : FilteredLogsFragment(object : EventLogFilter {
    override fun filter(logs: java.util.ArrayList<Event>): java.util.ArrayList<Event> {
        return java.util.ArrayList(logs.filter { it is Security || it is Intrusion })
    }
}) {
    override fun onNeosuranceLogsUpdated() {
        super.onNeosuranceLogsUpdated()
        populateAdapterAsync()
    }
}
