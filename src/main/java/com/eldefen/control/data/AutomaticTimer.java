/*
 * Holds one timer entry for a device: an on/off status, a slot index kept in number, a target
 * temperature, and a time as hour HH and minute MM. The constructor and init fill every field at
 * once, while update changes only the editable part. A private constructor rebuilds an entry from
 * a Parcel for the CREATOR.
 */
package com.eldefen.control.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AutomaticTimer{

    private long ID;
    private boolean status;
    private int day;
    private int number;
    private double temperature;
    private int HH;
    private int MM;
    private long DeviceID;

    public AutomaticTimer(long ID, boolean status, int index, double temperature, int HH, int MM, long DeviceID)
    {
        this.ID = ID;
        this.status = status;
        // The index argument is stored as number and read back through getNumber.
        this.number = index;
        this.temperature = temperature;
        this.HH = HH;
        this.MM = MM;
        this.DeviceID = DeviceID;
    }
    public void init(long ID, boolean status, int index, double temperature, int HH, int MM, long DeviceID)
    {
        this.ID = ID;
        this.status = status;
        this.number = index;
        this.temperature = temperature;
        this.HH = HH;
        this.MM = MM;
        this.DeviceID = DeviceID;
    }

    /**
     * ID, number and DeviceID stay as they were, so the entry keeps its identity and owning device
     * while its settings change.
     */
    public void update(boolean status, double temperature, int HH, int MM)
    {
        this.status = status;
        this.temperature = temperature;
        this.HH = HH;
        this.MM = MM;
    }

    public boolean getStatus()
    {
        return status;
    }

    public int getDay()
    {
        return day;
    }

    public int getNumber()
    {
        return number;
    }

    public double getTemperature()
    {
        return temperature;
    }

    public int getHH()
    {
        return HH;
    }

    public int getMM()
    {
        return MM;
    }

    public long getID()
    {
        return ID;
    }

    public long getDeviceID()
    {
        return DeviceID;
    }


    public static final Parcelable.Creator<AutomaticTimer> CREATOR = new Parcelable.Creator<AutomaticTimer>() {
        @Override
        public AutomaticTimer createFromParcel(Parcel in) {
            return new AutomaticTimer(in);
        }
        @Override
        public AutomaticTimer[] newArray(int size) {
            return new AutomaticTimer[size];
        }
    };
    /**
     * Fields are read in a fixed order, with status read as a byte where any nonzero value means
     * true; whatever writes the parcel must use the same order and types.
     */
    private AutomaticTimer(Parcel in) {
        this.ID = in.readLong();
        this.status = in.readByte() != 0;
        this.number = in.readInt();
        this.temperature = in.readDouble();
        this.HH = in.readInt();
        this.MM = in.readInt();
    }
}
