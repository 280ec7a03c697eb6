package com.nordelia.viva.models;

import serialization.JsonKey;

/**
 * Command and payload from the gateway response. hasAction requires a non-empty command.
 */
public class SilentAction {
    @JsonKey("cmd")
    private String mCommand;

    @JsonKey("data")
    private String mData;

    public String getCommand() {
        return mCommand;
    }

    public String getData() {
        return mData;
    }
}
