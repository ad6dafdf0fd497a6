/*
 * Represents one device found in a Bluetooth scan, keyed by its address. equals and hashCode both
 * use only the address, so a set or list lookup treats two results from the same device as one.
 * Name, signal strength and serial are filled in as they become known. Parceling carries only
 * address, name and serial, so rssi and btDevice are null after a round trip.
 */
package com.eldefen.control.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceModelSearch implements Parcelable{

    private String name;
    private String address;
    private String rssi;
    private String serial;

    private BluetoothDevice btDevice;

    public DeviceModelSearch(BluetoothDevice device) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.btDevice = device;
    }
    public DeviceModelSearch(BluetoothDevice device, int RSSI) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.btDevice = device;
        this.rssi = String.valueOf(RSSI);
    }
    /**
     * Leaves name null; a later appendName on it produces the text null followed by the argument.
     */
    public DeviceModelSearch(String address) {
        this.address = address;
    }

    public String getAddress(){
        return address;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public void appendName(String name){
        this.name += name;
    }

    public String getRssi(){return rssi; }

    public String getSerial(){return serial; }

    public void setRssi(String rssi){
        this.rssi = rssi;
    }

    /**
     * Stores the signal as text, e.g. -67 becomes "-67".
     */
    public void setRssi(int rssi){
        this.rssi = String.valueOf(rssi);
    }

    public void setSerial(String serial){
        this.serial = serial;
    }

    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    @Override
    public boolean equals(Object other){
        // A null address throws here and in hashCode, so every instance needs one.
        return other != null && (other instanceof DeviceModelSearch)
                && this.address.equals(((DeviceModelSearch) other).address);
    }

    @Override
    public int hashCode(){
        return address.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeString(this.serial);
    }

    public static final Creator<DeviceModelSearch> CREATOR = new Creator<DeviceModelSearch>() {
        @Override
        public DeviceModelSearch createFromParcel(Parcel in) {
            return new DeviceModelSearch(in);
        }
        @Override
        public DeviceModelSearch[] newArray(int size) {
            return new DeviceModelSearch[size];
        }
    };

    /**
     * Reads back in the same order that writeToParcel writes: address, name, serial.
     */
    private DeviceModelSearch(Parcel in) {
        this.address = in.readString();
        this.name = in.readString();
        this.serial = in.readString();
    }
}
