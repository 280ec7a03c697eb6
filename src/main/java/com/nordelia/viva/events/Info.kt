package com.nordelia.viva.events

import java.util.Date

/*
 * Event representing an information log
 */
class Info(sourceId: String, date: Date, title: String, subtitle: String?, drawable: Int)
    : Event(sourceId, date, title, subtitle, drawable)
