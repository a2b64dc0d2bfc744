package com.jaltatia.vantage.avenger.service;

import com.jaltatia.vantage.avenger.service.DEBUG_LEVEL;
import com.jaltatia.vantage.avenger.service.FocusState;
import com.jaltatia.vantage.avenger.service.IAlarmCallback;
import com.jaltatia.vantage.avenger.service.ICardCallback;
import com.jaltatia.vantage.avenger.service.IDialogStateCallback;

// The voice engine's service, as JniService binds it.
interface IAvengerManager {
    void setAccessToken(String accessToken);
    int initializeJNI(String configFilePath, in DEBUG_LEVEL logLevel);
    int tap();
    void microphoneToggle();
    void microphoneOn();
    void microphoneOff();
    boolean isMicrophoneOn();
    void holdToggled();
    void playbackPlay();
    void playbackPause();
    void playbackNext();
    void playbackPrevious();
    void playbackSkipForward();
    void playbackSkipBackward();
    void playbackShuffle();
    void playbackLoop();
    void playbackRepeat();
    void playbackThumbsUp();
    void playbackThumbsDown();
    void setVolume(int streamType, int volumeLevel);
    void acceptCall();
    void stopCall();
    void setSpeechConfirmation(boolean enabled);
    void setWakewordConfirmation(boolean enabled);
    void setTimeZone(String timeZone);
    void setDoNotDisturbMode(boolean enabled);
    void stopForegroundActivity();
    void addDialogStateCallback(IDialogStateCallback callback);
    void removeDialogStateCallback(IDialogStateCallback callback);
    void addCardCallback(ICardCallback callback, in FocusState state);
    void removeCardCallback(ICardCallback callback);
    void addAlarmCallback(IAlarmCallback callback);
    void removeAlarmCallback(IAlarmCallback callback);
    void wakeWordOn();
    void wakeWordOff();
    void wakeWordDeactivated();
    boolean stopAlexa();
    void setFirmwareVersion(int version);
    void logout();
}
