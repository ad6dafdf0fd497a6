package com.eldefen.control.library.profile;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/** Callbacks of a UARTManager: what a device sent on TX, and what was written to its RX. */
public interface UARTManagerCallbacks extends BleManagerCallbacks {
    void onDataReceived(BluetoothDevice device, byte[] data);

    void onDataSent(BluetoothDevice device, String text);
}
