// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// When the timer fires, the modem exchange has timed out: the flag that its loop checks is set, and the timeout is
// reported as the module takes it (registerProduct, TIMEOUT).
package handler;

import android.os.Handler;
import android.os.Looper;
import app.registration.ApiCommand;
import app.registration.ErrorCode;
import app.registration.TimeoutCode;
import com.ralmerel.rmodule.controller.RegisterManager;

import java.util.TimerTask;

public class ModemCommunicationTimeoutTask extends TimerTask {
    private final RegisterManager registerManager;

    public ModemCommunicationTimeoutTask(RegisterManager registerManager) { this.registerManager = registerManager; }

    @Override
    public void run() {
        RegisterManager.setModemCommTimedOut(registerManager, true);
        new Handler(Looper.getMainLooper()).post(() -> registerManager.mainCallback.onErrorReceived(ApiCommand.REGISTER_PRODUCT.value, ErrorCode.TIMEOUT.code, TimeoutCode.COMMUNICATE_WITH_MODEM_TIMEOUT.code));
    }
}
