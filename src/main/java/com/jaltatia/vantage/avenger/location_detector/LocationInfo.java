package com.jaltatia.vantage.avenger.location_detector;

/**
 * The country that the location service reports for this device.
 */
public class LocationInfo {
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "LocationInfo{countryCode='" + countryCode + "'}";
    }
}
