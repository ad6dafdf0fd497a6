/*
 * Describes a scanned device through public fields. Each constructor fills a different subset, and
 * only the one taking service UUIDs sets deviceUUID and the deviceEldeFen flag.
 */
package com.eldefen.control.data;

import android.os.ParcelUuid;

public class Device 
{
	public String deviceName;
	public String deviceSN;
	public String deviceAddress;
	public String deviceUUID;
	public String deviceDescription;
	public boolean deviceEldeFen;
	public int RSSI;

	public Device(String deviceName, String deviceAddress, String deviceSN)
	{
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceSN = deviceSN;
	}

	public Device(String deviceName, String deviceAddress, int RSSI)
	{
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.RSSI = RSSI;
	}

	public Device(String deviceName, String deviceAddress, String deviceDescription, ParcelUuid[] deviceUUID)
	{
		this.deviceName = deviceName;
		this.deviceAddress = deviceAddress;
		this.deviceDescription = deviceDescription;
		// Only the first UUID is used, so the array must hold at least one entry.
		this.deviceUUID = deviceUUID[0].toString();
		// Must come after deviceUUID is set, because isEldeFen reads it.
		deviceEldeFen = isEldeFen();
	}

	private boolean isEldeFen()
	{
		// An exact, case-sensitive string match against one fixed UUID.
		return deviceUUID.equals("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	}
}
