/*
 * Holds a group's database id and name and carries both through a Parcel, reading them back in the
 * order writeToParcel writes them. Equality and hashing look at the name alone, so the id plays no
 * part when groups are compared or hashed.
 */
package com.eldefen.control.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named group of EldeFen devices as stored in the group table. Groups travel in bundles and
 * intents, so the class is Parcelable. Two groups are equal when their names are equal.
 */
public class EldeFenGroup implements Parcelable {
    private long mId;
    private String mName;

    /**
     * The id stays 0 here, as it does for any long field that is not set.
     */
    public EldeFenGroup(String name) {
        this.mName = name;
    }

    public EldeFenGroup(long id, String name) {
        this.mId = id;
        this.mName = name;
    }

    /**
     * Reads the long and then the string; this order must match writeToParcel, or the fields are
     * read back wrong.
     */
    protected EldeFenGroup(Parcel in) {
        this.mId = in.readLong();
        this.mName = in.readString();
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Renaming changes hashCode, so rename a group only while it is not a key in a hash-based
     * collection.
     */
    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EldeFenGroup)) {
            return false;
        }
        String otherName = ((EldeFenGroup) other).getName();
        // Two null names count as equal. For example, groups (1, "A") and (2, "A") are equal
        // although their ids differ.
        return mName == null ? otherName == null : mName.equals(otherName);
    }

    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
    }

    public static final Creator<EldeFenGroup> CREATOR = new Creator<EldeFenGroup>() {
        @Override
        public EldeFenGroup createFromParcel(Parcel in) {
            return new EldeFenGroup(in);
        }

        @Override
        public EldeFenGroup[] newArray(int size) {
            return new EldeFenGroup[size];
        }
    };
}
