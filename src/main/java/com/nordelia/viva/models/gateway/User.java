/*
 * Gson model of a gateway user with an id, first and last name, and a home flag.
 */
package com.nordelia.viva.models.gateway;

import com.google.gson.annotations.SerializedName;

public class User {
    @SerializedName("id")
    private String mId;

    @SerializedName("firstname")
    private String mFirstname;

    @SerializedName("lastname")
    private String mLastname;

    @SerializedName("home")
    private boolean mHome;
}
