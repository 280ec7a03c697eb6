// Stand-in for the module's secret store. The module keeps its keys and addresses encoded; no
// decoder is written here, so each value is handed back as it is stored.
package app.util;

public final class SecretStore {
    private SecretStore() {}

    public static String decode(String value) { return value; }

    public static String lookup(String value) { return value; }

    public static String getSecret(String value) { return value; }
}
