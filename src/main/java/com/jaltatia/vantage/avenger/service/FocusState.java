/*
 * FocusState has one constant and travels through a Parcel as its ordinal: writeToParcel writes
 * toInteger(), and CREATOR rebuilds the constant with fromInteger.
 */
package com.jaltatia.vantage.avenger.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The focus a card callback is registered with. Parcelled as its ordinal, like PlayerActivity.
 */
public enum FocusState implements Parcelable {
    BACKGROUND;

    public static final Parcelable.Creator<FocusState> CREATOR = new Parcelable.Creator<FocusState>() {
        public FocusState createFromParcel(Parcel in) {
            return FocusState.fromInteger(in.readInt());
        }

        public FocusState[] newArray(int size) {
            return new FocusState[size];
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
     * With only BACKGROUND declared, 0 is the only int that decodes; any other value makes the
     * array index throw.
     */
    public static FocusState fromInteger(int ordinal) {
        return FocusState.values()[ordinal];
    }
}
