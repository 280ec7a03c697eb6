/*
 * Records incoming MQTT messages so the latest device state can be queried, and passes each
 * message on to subscribers. dispatch stores the message on the caller's thread under the instance
 * lock. It then starts a new thread that first settles pending JavaScript callbacks and then calls
 * every subscriber. A JavaScript callback from addCallback ends in one of two ways: an OnReport or
 * OffReport from its target runs it, or a 3000 ms timer runs it with an empty string. The
 * latest-state queries compare the newest stored report with the newest successful command and
 * return whichever is later.
 */
package app.mqtt

import android.content.Context
import android.util.Log
import com.nordelia.viva.iot.awsiot.messages.BusDeviceStates
import com.nordelia.viva.iot.awsiot.messages.CommandResult
import com.nordelia.viva.iot.awsiot.messages.Event
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.iot.awsiot.messages.OffReport
import com.nordelia.viva.iot.awsiot.messages.OnReport
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import logging.Logger2 as Logger
import app.util.ServiceHolder
import app.web.bridge.WebViewController

/**
 * MqttBus is responsible for forwarding received MQTT messages to its subscribers
 * and keeping the latest known state of the IoT devices. Each message is dispatched on a new thread.
 */
class MqttBus private constructor(private val context: Context) {
    /**
     * The constructor is private, so instances are created only through the companion, which is
     * handed a reference to it.
     */
    companion object : ServiceHolder<MqttBus, Context>(::MqttBus)

    private val events = mutableListOf<TimestampedEvent>()
    private val commandResults = mutableListOf<ReceivedCommand>()
    /**
     * callbacks is guarded by locking the list itself, not by the instance lock used for events
     * and commandResults.
     */
    private val callbacks = mutableListOf<PendingCallback>()
    /**
     * The daemon timer thread does not keep the process alive, and it runs every timeout task in
     * turn.
     */
    private val callbackTimer = Timer("javaScriptCallback", true)

    /**
     * A copy-on-write list lets dispatch threads iterate while subscribers are added or removed.
     */
    private val subscribers = CopyOnWriteArrayList<MqttMessageListener>()
    private var busy = false

    @Synchronized
    private fun storeMessage(message: MqttMessage, receivedOnTopic: String) {
        // Only SUCCESS results are kept. A new result replaces stored results with the same
        // command type and target only if it is strictly newer. For example, a stored On for A at
        // time 5 is replaced by an On at time 8, but with an On at time 3 both are kept.
        if (message is CommandResult) {
            if (message.status == "SUCCESS") {
                commandResults.removeAll {
                    it.message.command.type == message.command.type && it.message.command.target == message.command.target && message.time > it.message.time
                }
                commandResults.add(ReceivedCommand(message, receivedOnTopic))
            }
        } else if (message is BusDeviceStates) {
            // Non-Event entries in the batch are skipped, and each Event follows the same
            // replace-if-newer rule as a standalone Event.
            for (e in message.events.filterIsInstance<Event>()) {
                events.removeAll {
                    it.event.type == e.type && it.event.source == e.source && e.time > it.event.time
                }
                events.add(TimestampedEvent(e, receivedOnTopic))
            }
        } else if (message is Event) {
            events.removeAll {
                it.event.type == message.type && it.event.source == message.source && message.time > it.event.time
            }
            events.add(TimestampedEvent(message, receivedOnTopic))
        }
    }

    @Synchronized
    private fun latestColorCommand(deviceId: String): MqttMessage? {
        // SetColor and SetColorTemperature count as one kind, so the newest of either wins.
        val colorCommands = commandResults.filter {
            (it.message.command.type == "SetColor" || it.message.command.type == "SetColorTemperature") && it.message.command.target == deviceId
        }.toMutableList()
        var latest: ReceivedCommand? = null
        // The strict comparison keeps the first entry found when times tie.
        for (command in colorCommands) {
            if (latest == null || command.message.time > latest.message.time) {
                latest = command
            }
        }
        return latest?.message
    }

    @Synchronized
    private fun latestColorReport(deviceId: String): MqttMessage? {
        val colorReports = events.filter {
            (it.event.type == "ColorReport" || it.event.type == "ColorTemperatureReport") && it.event.source == deviceId
        }.toMutableList()
        var latest: TimestampedEvent? = null
        for (command in colorReports) {
            if (latest == null || command.event.time > latest.event.time) {
                latest = command
            }
        }
        return latest?.event
    }

    @Synchronized
    private fun latestOnOffCommand(deviceId: String): MqttMessage? {
        val onOffCommands = commandResults.filter {
            (it.message.command.type == "On" || it.message.command.type == "Off") && it.message.command.target == deviceId
        }.toMutableList()
        var latest: ReceivedCommand? = null
        for (command in onOffCommands) {
            if (latest == null || command.message.time > latest.message.time) {
                latest = command
            }
        }
        return latest?.message
    }

    @Synchronized
    private fun latestOnOffReport(deviceId: String): MqttMessage? {
        val onOffReports = events.filter {
            (it.event.type == "OnReport" || it.event.type == "OffReport") && it.event.source == deviceId
        }.toMutableList()
        var latest: TimestampedEvent? = null
        for (command in onOffReports) {
            if (latest == null || command.event.time > latest.event.time) {
                latest = command
            }
        }
        return latest?.event
    }

    private fun clearCallbacks(message: MqttMessage) {
        // Returns early so an empty list never waits on busy.
        if (callbacks.size == 0) return

        while (busy) {
            Thread.sleep(10) //wait for processing to finish
        }

        val toRemove = mutableListOf<PendingCallback>()
        synchronized(callbacks) {
            // Only OnReport and OffReport settle callbacks, and only those whose message target
            // equals the report's source. Each one is run with an empty result.
            if (message is OnReport || message is OffReport) {
                for (cb in callbacks) {
                    if (cb.message.target == message.source) {
                        WebViewController.getInstance().runJavascriptCallback(cb.callback, "")
                        toRemove.add(cb)
                    }
                }
            }

            busy = true
            callbacks.removeAll(toRemove)
            busy = false
        }
    }

    fun addCallback(jsCallback: String, message: MqttMessage) {
        // An empty callback name registers nothing and schedules no timeout.
        if (jsCallback != "") {
            val callback = PendingCallback(jsCallback, message)
            synchronized(callbacks) { callbacks.add(callback) }
            // Each call schedules a task on the shared timer thread; after 3000 ms the callback
            // fires with "" if no report removed it first.
            callbackTimer.schedule(object : TimerTask() {
                override fun run() {
                    synchronized(callbacks) {
                        // Both this path and clearCallbacks remove the callback while holding the
                        // list lock, so it runs at most once.
                        if (callbacks.contains(callback)) {
                            WebViewController.getInstance().runJavascriptCallback(callback.callback, "")
                            callbacks.remove(callback)
                        }
                    }
                }
            }, 3000)
        }
    }

    @Synchronized
    fun latestEvent(source: String, type: String): MqttMessage? {
        val events = events.filter { it.event.type == type && it.event.source == source }.toMutableList()
        var latest: TimestampedEvent? = null
        for (event in events) {
            if (latest == null || event.event.time > latest.event.time) {
                latest = event
            }
        }
        return latest?.event
    }

    fun latestColorState(nodeAddress: String): MqttMessage? {
        val latestReport = latestColorReport(nodeAddress)
        val latestCommand = latestColorCommand(nodeAddress)
        // With a report at 10 and a command at 12, the command is returned. Equal times also
        // return the command. If one of them is null, the other is returned, and if both are null,
        // the result is null.
        return if (latestReport != null && latestCommand != null) {
            if (latestReport.time > latestCommand.time) latestReport else latestCommand
        } else {
            latestReport ?: latestCommand
        }
    }

    fun latestOnOffState(nodeAddress: String): MqttMessage? {
        // Uses the same report-versus-command rule as latestColorState, applied to On/Off commands
        // and OnReport/OffReport events.
        val latestReport = latestOnOffReport(nodeAddress)
        val latestCommand = latestOnOffCommand(nodeAddress)
        return if (latestReport != null && latestCommand != null) {
            if (latestReport.time > latestCommand.time) latestReport else latestCommand
        } else {
            latestReport ?: latestCommand
        }
    }

    fun dispatch(message: MqttMessage, topic: String) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.getLogger().log("Incoming MQTT message on topic $topic : $message")
        }
        if (message is CommandResult && Logger.isLoggable(Log.INFO)) {
            Logger.getLogger().log("MQTT CommandResult message received: ${message.command}")
        }

        // Storing before starting the thread means subscribers that query the latest state already
        // see this message.
        storeMessage(message, topic)
        // Each message gets its own thread, so the order in which subscribers receive different
        // messages is not fixed.
        thread {
            clearCallbacks(message)
            for (subscriber in subscribers) {
                subscriber.onMessage(message, topic)
            }
        }
    }

    fun addSubscriber(subscriber: MqttMessageListener) {
        // A subscriber already present, by equality, is not added again.
        if (!subscribers.contains(subscriber)) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.getLogger().log("MqttBus:: add subscriber: $subscriber")
            }
            subscribers.add(subscriber)
        }
    }

    fun removeSubscriber(subscriber: MqttMessageListener) {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.getLogger().log("MqttBus:: remove subscriber: $subscriber")
        }
        subscribers.remove(subscriber)
    }
}
