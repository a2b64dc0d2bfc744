/*
 * Checks that the first launch shows the EULA: OnPhone leaves eula_accepted unset, and idling the
 * main looper lets the screen finish loading before its text is read.
 */
package com.jaltatia.vantage.avenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends OnPhone {

    @Test
    public void firstRunShowsTheEula() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView eula = activity.findViewById(R.id.eulaTv);
        assertTrue(eula.getText().toString().contains("End User License Agreement"));
    }
}
