/*
 * Declares an empty final class with no fields or methods.
 */
package com.nordelia.viva;

public final class AppConstants {
}
