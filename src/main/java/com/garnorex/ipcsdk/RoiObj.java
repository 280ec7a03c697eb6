/*
 * Region entry with four points, passed in caller-owned lists to the native get and set ROI calls.
 */
package com.garnorex.ipcsdk;

public class RoiObj {
    public int id;
    public int enable;
    public int chan;
    public String name;
    public int motionDetect;
    public int humanDetect;
    public int sensitivityPercent;
    public PointObj point1;
    public PointObj point2;
    public PointObj point3;
    public PointObj point4;
}
