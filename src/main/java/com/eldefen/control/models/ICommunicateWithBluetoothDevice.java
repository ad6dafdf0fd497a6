/*
 * Contract for talking to a Bluetooth device: connect and disconnect around setters for the
 * temperature level and the maximum power time, and getters that return readings as strings; every
 * method may throw IOException.
 */
package com.eldefen.control.models;

import java.io.IOException;

public interface ICommunicateWithBluetoothDevice {
    void connect() throws IOException;

    void disconnect() throws IOException;

    void setTempLevel(int levelTemp) throws IOException;

    String getErrorCode() throws IOException;

    String getActualTempIntern() throws IOException;

    String getActualTempExtern() throws IOException;

    void setMaxPowerTime(int newPowerDurationInHours) throws IOException;

    String getMaxPowerTime() throws IOException;

    String getPowerDuration() throws IOException;
}
