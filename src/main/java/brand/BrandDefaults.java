package brand;

/** The geofence radii around a gateway's home location, in metres. */
public class BrandDefaults {
    public static final double DEFAULT_HOME_RADIUS = 150.0;

    public static Double[] getHomeRadii() {
        return new Double[] {DEFAULT_HOME_RADIUS, 500.0};
    }
}
