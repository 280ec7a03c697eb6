// Plain stand-in for the streaming player SDK's debug switch: its diagnostic logging is off.
package veg.mediaplayer.sdk;

final class DebugGuard {
    static final boolean LOG = false;

    private DebugGuard() {}
}
