package com.nordelia.viva;

public class FeatureFlag {
    /**
     * One process-wide switch. It is false until enable() is called.
     */
    private static boolean enabled;

    static void disable() {
        enabled = false;
    }

    static void enable() {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
