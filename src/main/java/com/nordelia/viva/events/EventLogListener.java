/*
 * Listener for event-log changes whose four callbacks all default to doing nothing, so
 * implementers override only the ones they need. DefaultImpls offers matching static no-op methods
 * that take the listener explicitly.
 */
package com.nordelia.viva.events;

public interface EventLogListener {

    final class DefaultImpls {
        public static void onClearLogs(EventLogListener listener) {
        }

        public static void onEventLogsUpdated(EventLogListener listener) {
        }

        public static void onNeosuranceLogsUpdated(EventLogListener listener) {
        }

        public static void onRefresh(EventLogListener listener, boolean z) {
        }
    }

    default void onClearLogs() {}

    default void onEventLogsUpdated() {}

    default void onNeosuranceLogsUpdated() {}

    default void onRefresh(boolean z) {}
}
