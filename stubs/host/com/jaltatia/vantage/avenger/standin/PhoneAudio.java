/*
 * Stand-in for the phone's audio driver parameters (AudioManager.setParameters/getParameters),
 * shared by every AudioManager as the phone's one driver is. Robolectric's own shadow refuses a
 * "key=value" without a trailing ';', which the phone's driver takes.
 */
package com.jaltatia.vantage.avenger.standin;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

@Implements(AudioManager.class)
public class PhoneAudio extends ShadowAudioManager {
    private static final Map<String, String> parameters = new ConcurrentHashMap<>();

    @Implementation
    protected void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                parameters.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
    }

    /** "key=value" for each of the ';'-separated keys that is set. */
    @Implementation
    protected String getParameters(String keys) {
        StringJoiner values = new StringJoiner(";");
        for (String key : keys.split(";")) {
            if (parameters.containsKey(key)) {
                values.add(key + "=" + parameters.get(key));
            }
        }
        return values.toString();
    }

    @Resetter
    public static void reset() {
        parameters.clear();
    }
}
