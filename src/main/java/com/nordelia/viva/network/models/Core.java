/*
 * Immutable generic wrapper that holds one info value of any type.
 */
package com.nordelia.viva.network.models;

public final class Core<T> {

    private final T info;

    public Core(T info) {
        this.info = info;
    }

    public final T getInfo() {
        return info;
    }
}
