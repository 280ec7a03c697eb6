/*
 * Storage status holder passed to the native query by getSdInfo.
 */
package com.garnorex.ipcsdk;

public class SdInfoObj {
    public int status;
    public int total;
    public int used;
}
