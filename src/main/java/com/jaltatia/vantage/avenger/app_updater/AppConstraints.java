/*
 * Holds the minimum versions that the two firmware lines and the application must meet, along with
 * a version code and an address for the minimal app build, all as plain strings. It has a
 * no-argument constructor and setters so a parser can fill it field by field, and the updater
 * reads each limit back through the getters.
 */
package com.jaltatia.vantage.avenger.app_updater;

public class AppConstraints {

    /**
     * This is the firmware minimum for one of the two platform strings that AppUpdaterUtils
     * recognizes, and the vantage3 field is the minimum for the other.
     */
    private String vantage2FirmwareMinimalVersion;
    private String vantage3FirmwareMinimalVersion;
    private String applicationMinimalVersion;
    /**
     * The version code is stored as a String, so AppUpdaterUtils runs it through Integer.parseInt,
     * and a value that is not numeric means the app version cannot be checked.
     */
    private String applicationMinimalVersionCode;
    /**
     * The address that downloadNInstall later reads back from preferences to fetch the APK.
     */
    private String applicationMinimalVersionUrl;

    public AppConstraints() {
    }

    public String getVantage2FirmwareMinimalVersion() {
        return vantage2FirmwareMinimalVersion;
    }

    public void setVantage2FirmwareMinimalVersion(String vantage2FirmwareMinimalVersion) {
        this.vantage2FirmwareMinimalVersion = vantage2FirmwareMinimalVersion;
    }

    public String getVantage3FirmwareMinimalVersion() {
        return vantage3FirmwareMinimalVersion;
    }

    public void setVantage3FirmwareMinimalVersion(String vantage3FirmwareMinimalVersion) {
        this.vantage3FirmwareMinimalVersion = vantage3FirmwareMinimalVersion;
    }

    public String getApplicationMinimalVersion() {
        return applicationMinimalVersion;
    }

    public void setApplicationMinimalVersion(String applicationMinimalVersion) {
        this.applicationMinimalVersion = applicationMinimalVersion;
    }

    public String getApplicationMinimalVersionCode() {
        return applicationMinimalVersionCode;
    }

    public void setApplicationMinimalVersionCode(String applicationMinimalVersionCode) {
        this.applicationMinimalVersionCode = applicationMinimalVersionCode;
    }

    public String getApplicationMinimalVersionUrl() {
        return applicationMinimalVersionUrl;
    }

    public void setApplicationMinimalVersionUrl(String applicationMinimalVersionUrl) {
        this.applicationMinimalVersionUrl = applicationMinimalVersionUrl;
    }

    @Override
    public String toString() {
        return "AppConstraints{" +
                "vantage2FirmwareMinimalVersion='" + vantage2FirmwareMinimalVersion + '\'' +
                ", vantage3FirmwareMinimalVersion='" + vantage3FirmwareMinimalVersion + '\'' +
                ", applicationMinimalVersion='" + applicationMinimalVersion + '\'' +
                ", applicationMinimalVersionCode='" + applicationMinimalVersionCode + '\'' +
                ", applicationMinimalVersionUrl='" + applicationMinimalVersionUrl + '\'' +
                '}';
    }
}
