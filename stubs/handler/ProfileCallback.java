// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The profile reply is handed to the caller as a ResultDataSet.
package handler;

import com.ralmerel.rmodule.controller.RegisterManager;
import com.ralmerel.rmodule.login.callback.IResponseComplete;
import com.ralmerel.rmodule.model.ResultDataSet;

import okhttp3.ResponseBody;
import option.TriggerOption;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileCallback implements Callback<ResponseBody> {
    private final RegisterManager registerManager;
    private final IResponseComplete complete;

    public ProfileCallback(RegisterManager registerManager, IResponseComplete complete) {
        this.registerManager = registerManager;
        this.complete = complete;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        complete.complete(new ResultDataSet(response.isSuccessful(), TriggerOption.PROFILE_SUCCESS, response));
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        complete.complete(new ResultDataSet(false, TriggerOption.NETWORK_FAILURE, null));
    }
}
