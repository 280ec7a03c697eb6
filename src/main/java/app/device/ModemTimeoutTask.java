package app.device;

import java.util.TimerTask;

/**
 * Fires on the Timer's thread when the modem connection timer expires.
 */
public class ModemTimeoutTask extends TimerTask
{
	public final PluginNetwork	controller;
	
	public ModemTimeoutTask(PluginNetwork network)
	{
		super();
		this.controller = network;
	}
	
	@Override
	public void run()
	{
		// Marks the modem as not connected before the callback hears about the timeout.
		PluginNetwork.notifyModemConnected(this.controller, false, null);
		this.controller.callback.onRetryRequested(controller.requestFunctionType);
		this.controller.callback.onLogReceived("#496 startModemConnectionTimer timeout");
	}
}
