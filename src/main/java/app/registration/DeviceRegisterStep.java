/*
 * Orders six device registration steps with values 0 to 5; device info precedes product info.
 */
package app.registration;

public enum DeviceRegisterStep {
    REGISTER_START(0),
    SET_DEVICE_INFO(1),
    GET_PRODUCT_INFO(2),
    SET_AP_INFO(3),
    RELEASE_DEV(4),
    REGISTER_DEVICE(5);

    public final int value;

    DeviceRegisterStep(int value) {
        this.value = value;
    }
}
