/*
 * Maps each error kind to a fixed string in the public code field; A_ codes run A_0001 to A_0013,
 * and UNKNOWN is A_9999.
 */
package app.registration;

public enum ErrorCode {
    HTTP_REQUEST_FAIL("A_0001"),
    ACCESSTOKEN_EXPIRE("A_0002"),
    PARAM_INVALIDATE("A_0003"),
    WIFI_SCAN_AUTHORIZATION("A_0004"),
    NOT_CONNECTED_CURRENT_AP("A_0005"),
    TIMEOUT("A_0006"),
    HOMEAP_NOT_ACCESSED("A_0007"),
    AP_SSID_LENGTH_INVALID("A_0008"),
    AP_PASSWORD_LENGTH_INVALID("A_0009"),
    SKIP_PREVIOUS_STEP("A_0010"),
    WIFI_OFF("A_0011"),
    GPS_OFF("A_0012"),
    LOCATION_PERMISSION_DENIED("A_0013"),

    /**
     * These two use S_-prefixed codes instead of the A_ series above.
     */
    ACCESSTOKEN_EXPIRE_EMP("S_0102"),
    SERVER_PARAM_INVALID("S_0005"),
    UNKNOWN("A_9999");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }
}
