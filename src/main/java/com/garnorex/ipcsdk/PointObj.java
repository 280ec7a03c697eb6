/*
 * Float x and y pair; each RoiObj holds four of these.
 */
package com.garnorex.ipcsdk;

public class PointObj {
    public float xpoint;
    public float ypoint;
}
