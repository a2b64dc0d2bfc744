/*
 * A single-constant enum that crosses a Parcel as an int: writeToParcel writes toInteger(), and
 * CREATOR reads that int back through fromInteger.
 */
package com.jaltatia.vantage.avenger.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The engine's log level, as initializeJNI takes it. Parcelled as its ordinal, like PlayerActivity.
 */
public enum DEBUG_LEVEL implements Parcelable {
    INFO;

    public static final Parcelable.Creator<DEBUG_LEVEL> CREATOR = new Parcelable.Creator<DEBUG_LEVEL>() {
        public DEBUG_LEVEL createFromParcel(Parcel in) {
            return DEBUG_LEVEL.fromInteger(in.readInt());
        }

        public DEBUG_LEVEL[] newArray(int size) {
            return new DEBUG_LEVEL[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.toInteger());
    }

    public int toInteger() {
        return ordinal();
    }

    /**
     * Indexes values() directly, so any int other than 0 throws ArrayIndexOutOfBoundsException,
     * and reordering or inserting constants changes what the reading side decodes.
     */
    public static DEBUG_LEVEL fromInteger(int ordinal) {
        return DEBUG_LEVEL.values()[ordinal];
    }
}
