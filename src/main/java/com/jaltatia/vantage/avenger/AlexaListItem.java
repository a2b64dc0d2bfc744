/*
 * Holds one row of a card's list, a left and a right text, either of which may be null. It is
 * Parcelable so that AlexaCard can write its list as a typed array.
 */
package com.jaltatia.vantage.avenger;

import android.os.Parcel;
import android.os.Parcelable;

public class AlexaListItem implements Parcelable {


    private String leftTextField;
    private String rightTextField;

    public AlexaListItem(String leftTextField, String rightTextField) {
        this.leftTextField = leftTextField;
        this.rightTextField = rightTextField;
    }

    /**
     * Reads left, then right, matching writeToParcel; changing only one of the two orders would
     * swap the texts.
     */
    protected AlexaListItem(Parcel in) {
        this.leftTextField = in.readString();
        this.rightTextField = in.readString();
    }

    public String getLeftTextField() {
        return leftTextField;
    }

    public void setLeftTextField(String leftTextField) {
        this.leftTextField = leftTextField;
    }

    public String getRightTextField() {
        return rightTextField;
    }

    public void setRightTextField(String rightTextField) {
        this.rightTextField = rightTextField;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.leftTextField);
        dest.writeString(this.rightTextField);
    }

    /**
     * Used by createTypedArray in AlexaCard's Parcel constructor to rebuild each item.
     */
    public static final Creator<AlexaListItem> CREATOR = new Creator<AlexaListItem>() {
        @Override
        public AlexaListItem createFromParcel(Parcel in) {
            return new AlexaListItem(in);
        }

        @Override
        public AlexaListItem[] newArray(int size) {
            return new AlexaListItem[size];
        }
    };
}
