/*
 * Holds one day's forecast row (day label, high and low temperature text, and an icon image) and
 * lets it travel between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel must stay in step, because fields are read back purely by position.
 */
package com.jaltatia.vantage.avenger;

import android.os.Parcel;
import android.os.Parcelable;

public class AlexaWeatherForecastListItem implements Parcelable {

    private String day;
    private String highTemperature;
    private String lowTemperature;
    private AlexaCard.AlexaCardImage weatherForecastIcon;

    public AlexaWeatherForecastListItem(String day, String highTemperature, String lowTemperature, AlexaCard.AlexaCardImage weatherForecastIcon) {
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.weatherForecastIcon = weatherForecastIcon;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them: day, high, low, then icon. Adding
     * or reordering a field on only one side shifts every later value.
     */
    protected AlexaWeatherForecastListItem(Parcel in) {
        day = in.readString();
        highTemperature = in.readString();
        lowTemperature = in.readString();
        // The icon's own class loader is passed so the nested parcelable can be rebuilt. A null
        // icon written by writeParcelable comes back as null.
        weatherForecastIcon = in.readParcelable(AlexaCard.AlexaCardImage.class.getClassLoader());
    }

    /**
     * The framework uses this to rebuild single items and arrays of items from a Parcel.
     */
    public static final Creator<AlexaWeatherForecastListItem> CREATOR = new Creator<AlexaWeatherForecastListItem>() {
        @Override
        public AlexaWeatherForecastListItem createFromParcel(Parcel in) {
            return new AlexaWeatherForecastListItem(in);
        }

        @Override
        public AlexaWeatherForecastListItem[] newArray(int size) {
            return new AlexaWeatherForecastListItem[size];
        }
    };

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public void setHighTemperature(String highTemperature) {
        this.highTemperature = highTemperature;
    }
    public String getLowTemperature() {
        return lowTemperature;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public AlexaCard.AlexaCardImage getWeatherForecastIcon() {
        return weatherForecastIcon;
    }

    public void setWeatherForecastIcon(AlexaCard.AlexaCardImage weatherForecastIcon) {
        this.weatherForecastIcon = weatherForecastIcon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(day);
        dest.writeString(highTemperature);
        dest.writeString(lowTemperature);
        dest.writeParcelable(weatherForecastIcon, flags);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }
}
