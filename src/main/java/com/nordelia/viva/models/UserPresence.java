package com.nordelia.viva.models;

import serialization.JsonKey;

/**
 * Presence of one user. isAnyOtherUserPresent skips the entry whose id matches the current user.
 */
public class UserPresence {

    @JsonKey("id")
    private String userId;

    @JsonKey("present")
    private boolean present;

    public String getUserId() {
        return userId;
    }

    public boolean isPresent() {
        return present;
    }
}
