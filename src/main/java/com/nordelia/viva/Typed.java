package com.nordelia.viva;

/**
 * Implementers expose a type string; its format is up to each implementer.
 */
public interface Typed {
    String getType();
}
