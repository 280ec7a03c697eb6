// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
package callback;

import com.ralmerel.rmodule.thinqModule.share.model.CommonResult;

public interface CommonResultListener {
    void onResult(CommonResult result);
}
