/*
 * Holds event records and warning records in two separate mutable lists.
 */
package com.nordelia.viva.events

class EventContainerPOJO(val events: ArrayList<EventLogPOJO>, val warnings: ArrayList<EventLogPOJO>)
