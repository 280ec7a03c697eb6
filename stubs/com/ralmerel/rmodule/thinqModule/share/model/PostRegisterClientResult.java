// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The client-registration reply: its result code.
package com.ralmerel.rmodule.thinqModule.share.model;

public class PostRegisterClientResult {
    public String resultCode;

    public String getResultCode() { return resultCode; }
}
