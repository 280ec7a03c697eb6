package app.repository;

/** The ThinQ module's one holder of the signed-in user's device, which its requests are made for. */
public class DeviceInfoHelper {
    public static DeviceInfoHelper instance;
}
