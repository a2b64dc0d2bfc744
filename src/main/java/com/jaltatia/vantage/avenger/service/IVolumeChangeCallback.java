/*
 * Callback reporting a new volume value for a given stream.
 */
package com.jaltatia.vantage.avenger.service;

public interface IVolumeChangeCallback {

    public void onVolumeChanged(int stream, int volume);

}
