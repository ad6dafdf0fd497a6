/*
 * Builds short byte commands for one device, identified by its MAC address, and sends them through
 * the shared UART service that Global holds statically. Each method that transmits ends in
 * sendCommand, which connects to the address and then writes the bytes, turning any failure into
 * an IOException. The get methods only send a request and read no reply here, so any answer has to
 * come back through the service by another route. An instance keeps no link state of its own; each
 * command reconnects.
 */
package com.eldefen.control.models;

import android.text.format.Time;
import android.util.Log;

import com.eldefen.control.data.EldeFenDevice;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class manages the communication via bluetooth to the device.
 */

public class BluetoothCommunication {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Target address for every connect call; both constructors set it, but only the device
     * constructor also keeps the EldeFenDevice.
     */
    private String macAddress;
    private EldeFenDevice mEldeFenDevice;
    private Global g = Global.getInstance();

    public BluetoothCommunication(EldeFenDevice eldeFenDevice) {
        mEldeFenDevice = eldeFenDevice;
        macAddress = eldeFenDevice.getMacAddress();
    }

    public BluetoothCommunication(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setLightLevel(int levelLight) throws IOException {
        setLightLevel(levelLight, 0);
    }

    public void setLightLevel(int levelLight, int levelFN) throws IOException {
        Log.i(TAG, "Setting light level to " + levelLight);
        // the light level command is blank: nothing is sent (README)
    }

    public void setTempLevel(int levelTemp) throws IOException {

        byte[] cmdSetTempLevel;

        Log.i(TAG, "Setting temp level to " + levelTemp + " for device " + macAddress);

        // Only levels 0 to 3 map to a command; any other value returns quietly without sending,
        // without logging success and without an exception, so callers see no error for
        // out-of-range input.
        switch (levelTemp) {
            case 0:
                // All four levels share the same three leading bytes and differ only in the fourth
                // byte.
                cmdSetTempLevel = new byte[]{0x53, 0x48, 0x4C, 0x00};
                break;
            case 1:
                cmdSetTempLevel = new byte[]{0x53, 0x48, 0x4C, 0x08};
                break;
            case 2:
                cmdSetTempLevel = new byte[]{0x53, 0x48, 0x4C, 0x20};
                break;
            case 3:
                cmdSetTempLevel = new byte[]{0x53, 0x48, 0x4C, 0x38};
                break;
            default:
                // invalid parameter
                return;
        }
        sendCommand(cmdSetTempLevel);
        Log.i(TAG, "Temp level set to " + levelTemp);
    }

    public void setMaxPowerTime(int newTimeInHours) throws IOException {

        // ByteBuffer writes big-endian by default, so 5 hours gives 00 00 00 05 and the full
        // command is 06 00 00 00 05; a negative value goes out in two's complement.
        byte[] hoursBytes = ByteBuffer.allocate(4).putInt(newTimeInHours).array();

        byte[] command = new byte[5];
        command[0] = 0x06;
        System.arraycopy(hoursBytes, 0, command, 1, hoursBytes.length);

        sendCommand(command);
    }

    public void getActualLightLevel() throws IOException {
        getActualLightLevel(0);
    }

    public void getActualLightLevel(int levelFN) throws IOException {
        // The cast keeps only the low eight bits of levelFN, so 256 would send the same byte as 0;
        // the no-argument overload sends 0.
        byte[] cmdGetLightLevel = new byte[]{0x47, 0x4c, 0x4c, (byte) levelFN};
        sendCommand(cmdGetLightLevel);
    }

    public int getActualTempLevel() throws IOException {
        byte[] cmd = new byte[]{0x47, 0x48, 0x4C};
        sendCommand(cmd);
        return 0;
    }

    public void getTempsensor() throws IOException {
        // Same three-byte request shape as the other temperature getters, with no parameter byte.
        byte[] cmdGetTempFuehler = new byte[]{0x47, 0x54, 0x53};
        sendCommand(cmdGetTempFuehler);
    }

    public void getTempMax() throws IOException {
        byte[] cmdGetTempMax = new byte[]{0x47, 0x54, 0x4D};
        sendCommand(cmdGetTempMax);
    }

    public void getTempAntifreeze() throws IOException {
        byte[] cmdGetTempAntifreeze = new byte[]{0x47, 0x54, 0x41};
        sendCommand(cmdGetTempAntifreeze);
    }

    public void setCurrentTime() throws IOException {
        // time stamp: 52 54 43 SS MM HH DD DD MM YY
        Time mTime = new Time(Time.getCurrentTimezone());
        mTime.setToNow();

        // Each field is cut to one byte: the month is shifted from Time's 0-based value to 1..12,
        // and the year is sent as its offset from 2000, so a year of 2000 + n goes out as n;
        // weekDay sits between monthDay and month.
        byte[] cmdSetTimestamp = new byte[]{0x52, 0x54, 0x43, (byte) mTime.second, (byte) mTime.minute, (byte) mTime.hour, (byte) mTime.monthDay,
                (byte) mTime.weekDay, (byte) (mTime.month + 1), (byte) (mTime.year - 2000)};

        sendCommand(cmdSetTimestamp);
    }

    public void resetDevice() throws IOException {
        // the reset command is blank: nothing is sent (README)
    }

    private void sendCommand(byte[] command) throws IOException {
        try {
            // new String decodes the raw bytes with the platform charset only for this log line;
            // the bytes written are not affected.
            Log.d(TAG, "sendCommand: " + new String(command) + " try to Connect to " + macAddress);
            // Connect runs before every write, so each command sets up its own link to this
            // address; gService is a static field that must be assigned before any command is
            // sent.
            Global.gService.connect(macAddress);
            Global.gService.writeData(command);
        } catch (Exception e) {
            Log.e(TAG, "sendCommand " + e.toString());
            // Because the catch takes any Exception, runtime errors such as a null gService also
            // reach callers as IOException, the single checked failure type these methods declare.
            throw new IOException(e);
        }
    }

}
