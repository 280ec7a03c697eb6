/*
 * Callback receiving the alarm switch view that changed and its new on state.
 */
package com.nordelia.viva.security;

public interface AlarmSwitchListener {

    void onSwitchChanged(AlarmSwitchView alarmSwitchView, boolean on);
}
