/*
 * Declares an empty final class with no members and no behavior.
 */
package com.nordelia.viva;

public final class EmptyMarkerA {
}
