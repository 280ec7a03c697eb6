package app.device;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.TimerTask;

/**
 * Runs on the Timer's thread.
 */
public class WifiScanTask extends TimerTask
{
	public final PluginNetwork	controller;
	
	public WifiScanTask(PluginNetwork network)
	{
		super();
		this.controller = network;
	}
	
	@Override
	public void run()
	{
		// Request WiFi AP scan.
		WifiManager wifiManager = (WifiManager)this.controller.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// This only requests a scan. The results arrive later, not from this call.
		wifiManager.startScan();
	}
}
