/*
 * Gateway modes, each carrying a command string identical to its constant name, which getCommand
 * returns.
 */
package com.nordelia.viva.thermostat.models;

public enum GatewayMode {
    AWAY("AWAY"),
    NIGHT("NIGHT"),
    VACATION("VACATION"),
    WORK("WORK");

    private final String command;

    GatewayMode(String command) {
        this.command = command;
    }

    public final String getCommand() {
        return command;
    }
}
