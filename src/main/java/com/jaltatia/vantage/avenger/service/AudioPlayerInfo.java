package com.jaltatia.vantage.avenger.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The player details that come with a player info card. The app reads none of them, so nothing is
 * parcelled.
 */
public class AudioPlayerInfo implements Parcelable {

    public static final Parcelable.Creator<AudioPlayerInfo> CREATOR = new Parcelable.Creator<AudioPlayerInfo>() {
        public AudioPlayerInfo createFromParcel(Parcel in) {
            return new AudioPlayerInfo();
        }

        public AudioPlayerInfo[] newArray(int size) {
            return new AudioPlayerInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }
}
