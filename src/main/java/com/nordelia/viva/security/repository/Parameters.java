/*
 * Immutable holder of a single claimed flag that is fixed at construction.
 */
package com.nordelia.viva.security.repository;

public final class Parameters {
    private final boolean claimed;

    public Parameters(boolean claimed) {
        this.claimed = claimed;
    }

    public final boolean getClaimed() {
        return this.claimed;
    }
}
