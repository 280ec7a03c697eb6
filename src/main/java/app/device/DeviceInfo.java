package app.device;

/** The last device-info reply from the appliance's modem, as DeviceInfoParser read it. */
public final class DeviceInfo {
    public static String mac = "";
    public static String uuid = "";
    public static String deviceType = "";
    public static String deviceName = "";
    public static String modelName = "";
    public static String softwareVer = "";
    public static String countryCode = "";
    public static String result = "";
    public static String protocolVer = "";
    public static String protocolVersion = "";
    public static String errorCode = "";
    public static String remainingTime = "";
    public static String errorCodeDisplay = "";
    public static String firmwareVersion = "";

    private DeviceInfo() {
    }
}
