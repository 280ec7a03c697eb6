/*
 * Shows event logs that pass a subclass-supplied filter in a vertical RecyclerView, kept in step
 * with EventLogState. The fragment listens to EventLogState while resumed; each update runs the
 * filter over all logs and posts the result to the main looper. There the adapter is refilled, the
 * list is scrolled to the top and the empty-state text is toggled.
 */
package com.nordelia.viva.events

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

/*
 * Fragment displaying the event logs
 */
abstract class FilteredLogsFragment(private val filter: EventLogFilter) : Fragment(), EventLogListener {
    /**
     * The adapter is created with the fragment, not the view, so onViewCreated reattaches the same
     * adapter to each new RecyclerView.
     */
    private val adapter = EventLogAdapter()
    override fun onResume() {
        super.onResume()
        EventLogState.instance().addListener(this)
    }

    override fun onStop() {
        super.onStop()
        EventLogState.instance().removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val eventLogList = view.findViewById<RecyclerView>(ResourceIds.EVENT_LOG_LIST)
        eventLogList.layoutManager = LinearLayoutManager(context,
                RecyclerView.VERTICAL, false)
        eventLogList.adapter = adapter
        eventLogList.setItemViewCacheSize(4)
    }

    protected fun populateAdapterAsync() {
        // Filtering runs on whatever thread calls this method; only the adapter and view changes
        // are posted to the main looper, so a listener callback may come from a background thread.
        val filteredList = filter.filter(EventLogState.instance().getAllLogs())
        Handler(Looper.getMainLooper()).post {
            adapter.setItems(filteredList)
            view?.findViewById<RecyclerView>(ResourceIds.EVENT_LOG_LIST)?.scrollToPosition(0)
            // After the view is destroyed, view is null, so the posted block only refills the
            // adapter. While the view exists, the hint shows only for an empty list.
            view?.findViewById<AppCompatTextView>(ResourceIds.NO_EVENT_LOG_TEXT)?.visibility = when {
                filteredList.isNotEmpty() -> View.GONE
                else -> View.VISIBLE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event_page,
                container, false)
    }

    override fun onEventLogsUpdated() {
        populateAdapterAsync()
    }

    override fun onClearLogs() {
        adapter.setItems(arrayListOf())
    }
}
