/*
 * Subscription state values: PURCHASE, ACTIVE and UNINIT.
 */
package com.nordelia.viva.security;

public enum SubscriptionState {
    PURCHASE,
    ACTIVE,
    UNINIT,
}
