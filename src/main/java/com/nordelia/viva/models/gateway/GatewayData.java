package com.nordelia.viva.models.gateway;

import json.JsonKey;

/**
 * Gateway id and mode, filled from the "gateway" JSON object.
 */
public class GatewayData {
    @JsonKey("id")
    private String mId;

    @JsonKey("mode")
    private String mMode;
}
