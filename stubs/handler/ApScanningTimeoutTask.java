// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// When the timer fires, the AP scan has timed out: the flag that its loop checks is set, and the timeout is reported
// as the module takes it (getApList, TIMEOUT), which stops the registration: the scan's code while the appliance's
// access point was not found, else that of its list of home networks.
package handler;

import android.os.Handler;
import android.os.Looper;
import app.registration.ApiCommand;
import app.registration.ErrorCode;
import app.registration.TimeoutCode;
import com.ralmerel.rmodule.controller.RegisterManager;

import java.util.TimerTask;

public class ApScanningTimeoutTask extends TimerTask {
    private final RegisterManager registerManager;

    public ApScanningTimeoutTask(RegisterManager registerManager) { this.registerManager = registerManager; }

    @Override
    public void run() {
        RegisterManager.setApScanTimedOut(registerManager, true);
        TimeoutCode code = registerManager.connectionInfo == null ? TimeoutCode.SCAN_TIMEOUT : TimeoutCode.GET_AP_LIST_FROM_MODEM_TIMEOUT;
        new Handler(Looper.getMainLooper()).post(() -> registerManager.mainCallback.onErrorReceived(ApiCommand.GET_AP_LIST.value, ErrorCode.TIMEOUT.code, code.code));
    }
}
