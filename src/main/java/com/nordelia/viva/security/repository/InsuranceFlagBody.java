/*
 * Immutable request body wrapping a single enabled flag that is set once in the constructor.
 */
package com.nordelia.viva.security.repository;

public final class InsuranceFlagBody {
    private final boolean enabled;

    public InsuranceFlagBody(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
