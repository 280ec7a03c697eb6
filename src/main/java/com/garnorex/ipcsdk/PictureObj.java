/*
 * Picture holder passed to the native snapshot call by getSnaapNetPicture.
 */
package com.garnorex.ipcsdk;

public class PictureObj {
    public int pictype;
    public int piclen;
    public byte[] data;
}
