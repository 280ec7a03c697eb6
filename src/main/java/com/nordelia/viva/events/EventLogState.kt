/*
 * Keeps one shared store of event logs from three sources: the gateway log API, warnings parsed
 * from a web string, and NS logs from AlarmState. init clears the lists and starts all three
 * pulls. Each pull, whether it succeeds or fails, arrives at a three-party CyclicBarrier whose
 * action merges everything into allLogs and notifies listeners on the main looper. While that
 * barrier exists, init and onWalletUpdated return at once. Otherwise onWalletUpdated repeats only
 * the NS pull and rebuilds immediately, and deinit empties everything so a later init can start
 * over.
 */
package com.nordelia.viva.events

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.api.VivaApi
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordelia.viva.MainActivity
import com.nordelia.viva.awaitSafe
import com.nordelia.viva.security.AlarmState
import java.util.concurrent.CyclicBarrier

class EventLogState private constructor() {
    private val warnings = ArrayList<EventLogPOJO>()
    internal val logs = ArrayList<EventLogPOJO>()
    private val nsLogs = ArrayList<EventLogPOJO>()
    private val allLogs = ArrayList<Event>()
    private val listeners = ArrayList<EventLogListener>()

    /**
     * Non-null only from init until the barrier action or deinit runs, and it doubles as the
     * in-progress flag.
     */
    internal var barrier: CyclicBarrier? = null
    private var isRefreshing: Boolean = false

    /**
     * Entries whose key has no string resource are dropped, and the rest are sorted newest first.
     * A second, stable sort then lifts today's intrusions above all others while keeping their
     * date order. Warnings are finally inserted at index 0, so they lead in the order received.
     */
    private fun buildAllLogs(context: Context) {
        me!!.allLogs.clear()
        me!!.allLogs.addAll(me!!.mapNoMissing(me!!.logs, context))
        me!!.allLogs.addAll(me!!.mapNoMissing(me!!.nsLogs, context))
        if (me!!.allLogs.size > 1) {
            me!!.allLogs.sortWith { a, b -> return@sortWith compareValues(b.date, a.date) }
        }
        if (me!!.allLogs.size > 1) {
            me!!.allLogs.sortWith { a, b ->
                compareValues(
                    b is Intrusion && isToday(
                        b.date
                    ), a is Intrusion && isToday(a.date)
                )
            }
        }
        me!!.allLogs.addAll(0, me!!.mapNoMissing(me!!.warnings, context))
    }

    private fun mapNoMissing(
        pojos: List<EventLogPOJO>,
        context: Context
    ) = pojos.filter { getLangKey(context, it.langKey) != 0 }.map { Event.fromPojo(context, it) }

    private fun pullNsLogs(context: Context) {
        try {
            val state = AlarmState.instance

            nsLogs.clear()
            nsLogs.addAll(state.getEventLogs())

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // With a barrier, this call counts as one of its three parties. Otherwise it is a
            // standalone refresh, so it builds the list and notifies NS listeners itself.
            if (barrier != null) {
                barrier!!.awaitSafe()
            } else {
                buildAllLogs(context)
                Handler(Looper.getMainLooper()).post {
                    setRefreshing(false)
                    listeners.forEach { l -> l.onNeosuranceLogsUpdated() }
                }
            }
        }
    }

    private fun setRefreshing(refreshing: Boolean) {
        this.isRefreshing = refreshing

        Handler(Looper.getMainLooper()).post {
            listeners.forEach { l -> l.onRefresh(refreshing) }
        }
    }

    fun addListener(listener: EventLogListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)

            // A new listener immediately gets the current refresh flag and a prompt to read the
            // logs; a listener already present gets nothing.
            listener.onRefresh(isRefreshing)
            listener.onEventLogsUpdated()
        }
    }

    fun getAllLogs(): ArrayList<Event> {
        // Returns a copy so callers cannot change the stored list.
        return ArrayList(this.allLogs)
    }

    fun init(context: MainActivity) {
        if (me!!.barrier != null) {
            return
        }
        me!!.setRefreshing(true)

        // One party each for event logs, warnings and NS logs
        me!!.barrier = CyclicBarrier(3) {
            // Runs on whichever pulling thread arrives last. The lock and null check skip the
            // merge when deinit has already cleared the barrier.
            synchronized(me!!) {
                if (me!!.barrier != null) {

                    me!!.setRefreshing(false)
                    me!!.barrier = null

                    me!!.buildAllLogs(context)

                    Handler(Looper.getMainLooper()).post {
                        me!!.listeners.forEach { l -> l.onEventLogsUpdated() }
                    }
                }
            }
        }

        // The lists are cleared before any pull starts, because pullEventLogs and pullWarnings
        // append rather than replace.
        warnings.clear()
        logs.clear()
        nsLogs.clear()

        pullEventLogs(context)
        pullWarnings(context)
        pullNsLogs(context)
    }

    fun onWalletUpdated(context: Context) {
        if (me!!.barrier != null) {
            return
        }
        me!!.setRefreshing(true)

        pullNsLogs(context)
    }

    fun removeListener(listener: EventLogListener) {
        listeners.remove(listener)
    }

    private fun pullEventLogs(activity: MainActivity) {
        AppCoroutines.launchAsync {
            try {
                val res = VivaApi
                    .create(VivaUtils.getPref(activity, "endpoint.api"))
                    .getGatewayLog(activity.getAppUid())

                                    logs.addAll(res.body()!!.map { e -> e.toPojo() })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                // Awaiting in finally means a failed request still counts as a
                                // party, so the other two pulls are not left waiting on it.
                                barrier?.awaitSafe()
                            }
                        }
    }

    private fun pullWarnings(activity: MainActivity) {
        activity.requestWebString { data ->
            try {
                warnings.addAll(
                    Gson().fromJson<EventContainerPOJO>(
                        data,
                        object : TypeToken<EventContainerPOJO>() {}.type
                    ).warnings.filter { w -> w.isValid() }
                )
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                barrier?.awaitSafe()
            }
        }
    }

    companion object {
        private var me: EventLogState? = null

        fun instance(): EventLogState {
            if (me == null) {
                me = EventLogState()
            }
            return me!!
        }

        fun deinit() {
            if (me != null) {
                synchronized(me!!) {
                    listOf(me!!.warnings, me!!.logs, me!!.nsLogs, me!!.allLogs).forEach { l ->
                        l.clear()
                    }
                    me!!.listeners.forEach { l -> l.onClearLogs() }

                    // reset breaks any parties still waiting, and setting the barrier to null lets
                    // the next init start a fresh refresh.
                    me!!.barrier?.reset()
                    me!!.barrier = null
                    me!!.setRefreshing(false)
                }
            }
        }
    }
}
