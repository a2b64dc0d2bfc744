package com.jaltatia.vantage.avenger.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelled as its ordinal. Reordering or inserting constants changes how values already written
 * are read back.
 */
public enum PlayerActivity implements Parcelable {
    IDLE,
    PLAYING,
    STOPPED,
    PAUSED,
    BUFFER_UNDERRUN,
    FINISHED;

    // this is used to regenerate the object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<PlayerActivity> CREATOR = new Parcelable.Creator<PlayerActivity>() {
        public PlayerActivity createFromParcel(Parcel in) {
            return PlayerActivity.fromInteger(in.readInt());
        }

        public PlayerActivity[] newArray(int size) {
            return new PlayerActivity[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    // writes the ordinal so that CREATOR can restore the value
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.toInteger());
    }

    public int toInteger() {
        return ordinal();
    }

    public static PlayerActivity fromInteger(int ordinal) {
        // Throws ArrayIndexOutOfBoundsException for any value outside 0 to 5.
        return PlayerActivity.values()[ordinal];
    }

}
