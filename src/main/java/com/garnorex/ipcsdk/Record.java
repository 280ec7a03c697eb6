/*
 * Serializable record entry with private fields reached only through getters and setters;
 * getRecords passes a new empty list of these to the native hour-list call and returns that list
 * afterwards.
 */
package com.garnorex.ipcsdk;

import java.io.Serializable;

/**
 * IPC SDK 历史录像数据实体类
 */
public class Record implements Serializable {

    private String time;
    private int during;
    private int status;
    private int eventType;

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDuring(int during) {
        this.during = during;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public int getDuring() {
        return during;
    }

    public int getStatus() {
        return status;
    }

    public int getEventType() {

        return eventType;
    }
}
