/*
 * Three answer values: YES, NO and a combined YES_NO.
 */
package com.nordelia.viva.security;

public enum SecurityAnswer {
    YES,
    YES_NO,
    NO
}
