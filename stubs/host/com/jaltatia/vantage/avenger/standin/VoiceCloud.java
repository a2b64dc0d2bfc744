/*
 * Stand-in: plays the voice cloud's part for runs and tests. It makes the voice engine stand-in
 * (stubs/native/native-lib.c) call the callbacks the app registered, and reads back what the
 * engine was told.
 */
package com.jaltatia.vantage.avenger.standin;

import com.jaltatia.vantage.avenger.service.JniService;

public final class VoiceCloud {
    static {
        // The engine library is loaded by JniService's class; touching it links these methods to
        // the same library.
        JniService.class.getName();
        System.loadLibrary("native-lib");
    }

    private VoiceCloud() {
    }

    /** A dialog state by name: listening, expecting, thinking, speaking, finished or idle. */
    public static native boolean dialogState(String name);

    /** A template card, as the engine's JSON. */
    public static native void renderTemplateCard(String json);

    public static native void alarm(boolean on);

    /** False when no indicator callback is set. */
    public static native boolean notificationIndicator(boolean pending);

    /** False when no volume callback is set. */
    public static native boolean volumeChange(int stream, int percent);

    public static native boolean isInitialized();

    public static native boolean isDialogActive();

    public static native boolean isMicrophoneOn();

    public static native boolean speechConfirmation();

    public static native boolean wakewordConfirmation();

    public static native boolean doNotDisturb();

    public static native int firmwareVersion();

    public static native int lastCallId();

    public static native int lastCallState();

    public static native String accessToken();

    public static native String timeZone();

    /** The last playback or call command. */
    public static native String lastCommand();

    public static native int volume(int stream);

    /** How many dialog, card or alarm callbacks are registered. */
    public static native int registered(String kind);

    public static native void reset();
}
