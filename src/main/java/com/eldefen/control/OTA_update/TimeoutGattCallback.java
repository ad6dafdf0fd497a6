/*
 * Adds an onTimeout hook to BluetoothGattCallback, doing nothing unless overridden.
 */
package com.eldefen.control.OTA_update;

import android.bluetooth.BluetoothGattCallback;

public abstract class TimeoutGattCallback extends BluetoothGattCallback {

    public void onTimeout(){

    }

}
