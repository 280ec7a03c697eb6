package com.nordelia.viva.models.gateway;

import json.JsonKey;

/**
 * A gateway user. Fields are set only through JSON mapping and have no accessors.
 */
public class User {
    @JsonKey("id")
    private String mId;

    @JsonKey("firstname")
    private String mFirstname;

    @JsonKey("lastname")
    private String mLastname;

    @JsonKey("home")
    private boolean mHome;
}
