/*
 * Holds app-wide state: simulation-mode and Bluetooth-activated flags on a lazily created
 * singleton, plus static references to the Bluetooth adapter, the device and the UART service.
 * BluetoothCommunication calls gService directly, so it has to be assigned before any command is
 * sent. DeviceConfigurationFile reads the simulation flag to choose its file name.
 */
package com.eldefen.control.models;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.eldefen.control.library.profile.UARTService;

public class Global extends Application {
    private static Global instance = null;
    private boolean isSimulationMode;
    private boolean wasBTactivated;

    public int ExpertValue;
    public String UID;

    public static BluetoothAdapter gBTAdapter;
    public static BluetoothDevice gBTDevice;
    public static UARTService gService = null;

    public boolean getWasBTactivated() {
        return wasBTactivated;
    }

    public void setWasBTactivated(boolean newWASBTactivated) {
        wasBTactivated = newWASBTactivated;
    }

    public boolean getIsSimulationMode() {
        return isSimulationMode;
    }

    public void setIsSimulationMode(boolean newIsSimulationMode) {
        isSimulationMode = newIsSimulationMode;
    }

    /**
     * synchronized so that concurrent first calls cannot each create their own instance.
     */
    public static synchronized Global getInstance() {
        if (instance == null) {
            instance = new Global(); // lazy instantiation
        }
        return instance;
    }
}
