/*
 * Lists the registration API commands, each with a fixed camelCase command string in its public
 * value field.
 */
package app.registration;

public enum ApiCommand {
    INITIALIZE_THINQ("initializeThinQ"),
    INITIALIZE_REGISTRATION("initializeRegistration"),
    GET_AP_LIST("getApList"),
    REGISTER_PRODUCT("registerProduct"),
    DELETE_PRODUCT("deleteProduct");

    public final String value;

    ApiCommand(String value) {
        this.value = value;
    }
}
