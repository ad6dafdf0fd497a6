/*
 * Holds a device type's id, name, icon resource value and art string. toString returns the name,
 * which is what an ArrayAdapter shows for each entry.
 */
package com.eldefen.control.data;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceType
{
    private long id;
    private String name;
    private int icon;
    private String art;

    /**
     * icon arrives as an Integer and is unboxed, so passing null throws NullPointerException.
     */
    public DeviceType(long id, String name, Integer icon,String art)
    {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.art= art;
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getIcon()
    {
        return icon;
    }

    public String getArt()
    {
        return art;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Reads a long, a string, an int and a string in that order to rebuild the fields for the
     * CREATOR.
     */
    private DeviceType(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.icon = in.readInt();
        this.art = in.readString();
    }

    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {
        @Override
        public DeviceType createFromParcel(Parcel in) {
            return new DeviceType(in);
        }
        @Override
        public DeviceType[] newArray(int size) {
            return new DeviceType[size];
        }
    };
}
