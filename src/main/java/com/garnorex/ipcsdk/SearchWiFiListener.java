/*
 * Callback that receives either the list of Wi-Fi networks found by a scan or an integer error
 * code.
 */
package com.garnorex.ipcsdk;

import java.util.ArrayList;

public interface SearchWiFiListener {
    void onSuccess(ArrayList<WiFiObj> wiFiObjs);
    void onError(int error);
}
