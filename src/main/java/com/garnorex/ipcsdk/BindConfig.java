/*
 * Serializable bundle of public binding parameters that IpcSDKManager.bindingDevice hands, as one
 * object, to its native binding call.
 */
package com.garnorex.ipcsdk;

import java.io.Serializable;

public class BindConfig implements Serializable {
    public int bindtype;
    public String ssid;
    public String password;
    public String userId;
    public String terminalId;
    public String deviceId;
    public String deviceMac;
    public String localIp;
    public String remoteIp;
    public int bindingport;
    public String randCode;
    public String timeZone;
    public String area;
    public String reconfigWifi;
    public String secret;
}
