/*
 * Callbacks the hosting activity offers its fragments: switching screens by name, toolbar and menu
 * state, saving the expert level, and Bluetooth scanning, sending and connecting. The device
 * search, expert code, group control and wait fragments each cast their activity to this type in
 * onAttach.
 */
package com.eldefen.control.fragments;

import android.os.Bundle;

import java.util.ArrayList;

public interface IMainActivity {
    void inflateFragment(String classname);
    void inflateFragment(String classname, Bundle bundle);
    void inflateFragment(String classname, Bundle bundle, boolean back);
    void setMainFragment();
    void setMenuDefault();
    void setToolbarTitle(String title);
    void initGroups();
    void ExpertValue_save();
    void TimerChanged();

    void ble_senddata(byte[] data, String address, String requestor);
    void ble_senddata(String command, String address, String requestor);

    void ble_createClients(ArrayList<String> mDevices);
    void ble_disconnect();
    void ble_scan(boolean enable, boolean bCheckUUID);

    void enableWait();
    void disableWait();

}
