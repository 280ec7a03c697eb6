/*
 * Public-field entry for a found device; getSearchDevice hands a caller list of these to the
 * native search call and returns its int result.
 */
package com.garnorex.ipcsdk;

public class SearchDevice {

    public String devip;
    public String devmac;
    public int devmediaport;
    public int devgateway;
    public int devmask;
    public int devlantype;
    public String devmodel;
    public String devname;
    public int devtype;
    public int devapp_version;
    public int devsys_version;
    public String devp2pid;
    public int bindtype;
    public int devbinded;
    public String devuid;
    public int devbindport;

}
