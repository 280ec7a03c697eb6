/*
 * Four trigger kinds, whose name() values keep the lower camel case spelling.
 */
package com.nordelia.viva.rulesEngine.model;

public enum TriggerType {
    timeOfDay,
    homeStateChange,
    arrival,
    deviceEvents
}
