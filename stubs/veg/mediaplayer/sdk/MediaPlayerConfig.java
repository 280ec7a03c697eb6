// Stand-in for the streaming player SDK's configuration (the SDK is not served here; a renderer is
// not rebuilt): it keeps what the app sets. Only the members that the app calls.
package veg.mediaplayer.sdk;

public class MediaPlayerConfig {
    public enum LogLevel { NONE, ERROR, INFO, DEBUG }

    private static LogLevel nativeLogLevel = LogLevel.NONE;
    private static LogLevel mediaLogLevel = LogLevel.NONE;
    private String connectionUrl;
    private int networkProtocol, detectionTime, bufferingTime, fadeOnStart, decodingType, rendererType,
            synchroEnable, sendKeepAlive, dataReceiveTimeout;
    private long startOffset;

    public static void setLogLevelForNativePart(LogLevel level) { nativeLogLevel = level; }
    public static void setLogLevelForMediaPart(LogLevel level) { mediaLogLevel = level; }

    public String getConnectionUrl() { return connectionUrl; }
    public void setConnectionUrl(String url) { connectionUrl = url; }
    public void setConnectionNetworkProtocol(int protocol) { networkProtocol = protocol; }
    public void setConnectionDetectionTime(int ms) { detectionTime = ms; }
    public void setConnectionBufferingTime(int ms) { bufferingTime = ms; }
    public void setFadeOnStart(int fade) { fadeOnStart = fade; }
    public void setDecodingType(int type) { decodingType = type; }
    public void setRendererType(int type) { rendererType = type; }
    public void setSynchroEnable(int enable) { synchroEnable = enable; }
    public void setSendKeepAlive(int keepAlive) { sendKeepAlive = keepAlive; }
    public void setDataReceiveTimeout(int ms) { dataReceiveTimeout = ms; }
    public void setStartOffest(long ms) { startOffset = ms; }
}
