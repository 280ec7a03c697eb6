/*
 * Four expiry kinds: TIME, PERPETUAL, WAKEUP and RETURN.
 */
package com.nordelia.viva.thermostat.models;

public enum Expiry {
    TIME,
    PERPETUAL,
    WAKEUP,
    RETURN
}
