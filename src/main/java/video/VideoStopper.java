/*
 * Stops any player through its controls, passing false as the timeout flag.
 */
package video;

public final class VideoStopper {
    public static void stop(final PlayerControls controls) {
        controls.stop(false);
    }
}
