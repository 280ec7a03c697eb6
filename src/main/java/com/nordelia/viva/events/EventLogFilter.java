/*
 * Turns a list of events into a filtered list of events.
 */
package com.nordelia.viva.events;

import java.util.ArrayList;

public interface EventLogFilter {
    ArrayList<Event> filter(ArrayList<Event> arrayList);
}
