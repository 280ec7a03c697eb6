// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The certificate reply's one-time password becomes the module's certificate key, and the reply a CommonResult for its callback.
package handler;

import callback.CommonResultListener;
import com.ralmerel.rmodule.controller.RegisterManager;
import com.ralmerel.rmodule.thinqModule.share.model.CertificateOTP;
import com.ralmerel.rmodule.thinqModule.share.model.CommonResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CertificateOtpCallback implements Callback<CertificateOTP> {
    private final RegisterManager registerManager;
    private final CommonResultListener listener;

    public CertificateOtpCallback(RegisterManager registerManager, CommonResultListener listener) {
        this.registerManager = registerManager;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<CertificateOTP> call, Response<CertificateOTP> response) {
        CertificateOTP body = response.body();
        boolean issued = response.isSuccessful() && body != null && "0000".equals(body.resultCode) && body.result != null;
        if (issued) registerManager.certificateKey = body.result.otp;
        listener.onResult(new CommonResult(issued, String.valueOf(response.code())));
    }

    @Override
    public void onFailure(Call<CertificateOTP> call, Throwable t) {
        listener.onResult(new CommonResult(false, t.getMessage()));
    }
}
