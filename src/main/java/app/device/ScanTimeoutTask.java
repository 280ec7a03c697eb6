package app.device;

import java.util.TimerTask;

/** Ends a Wi-Fi scan that never reported: the results so far are read as a failed scan, on the main thread. */
public class ScanTimeoutTask extends TimerTask {
    private final PluginNetwork network;

    public ScanTimeoutTask(PluginNetwork network) {
        this.network = network;
    }

    @Override
    public void run() {
        PluginNetwork.mainHandler.post(() -> network.wifiScanListener.onScanComplete(false));
    }
}
