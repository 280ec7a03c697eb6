/*
 * Labels timeout kinds with string codes: four are numeric, 0001 to 0004, and EMP and
 * ACCESSTOKEN_EXPIRE_EMP are not.
 */
package app.registration;

public enum TimeoutCode {
    EMP("EMP"),
    SCAN_TIMEOUT("0001"),
    GET_AP_LIST_FROM_MODEM_TIMEOUT("0002"),
    COMMUNICATE_WITH_MODEM_TIMEOUT("0003"),
    CONNECT_SERVER_TIMEOUT("0004"),
    ACCESSTOKEN_EXPIRE_EMP("GET_getUserProfile");

    public final String code;

    TimeoutCode(String code) {
        this.code = code;
    }
}
