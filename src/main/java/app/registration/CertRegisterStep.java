/*
 * Orders six certificate registration steps, whose int values 0 to 5 equal their ordinals.
 */
package app.registration;

public enum CertRegisterStep {
    REGISTER_START(0),
    GET_PRODUCT_INFO(1),
    SET_CERT_INFO(2),
    SET_AP_INFO(3),
    RELEASE_DEV(4),
    REGISTER_DEVICE(5);

    public final int value;

    CertRegisterStep(int value) {
        this.value = value;
    }
}
