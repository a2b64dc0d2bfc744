/*
 * Checks the EULA screen MainActivity opens on. Accepting stores eula_accepted in eula_preferences
 * and moves on to get-started. Declining opens a "Sign out" confirmation, where the negative
 * button keeps the EULA shown and the positive button finishes the activity without storing
 * acceptance.
 */
package com.jaltatia.vantage.avenger.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.OnPhone;
import com.jaltatia.vantage.avenger.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EulaFragmentTest extends OnPhone {

    @Test
    public void acceptStoresItAndGoesOn() {
        MainActivity activity = startMain();

        activity.findViewById(R.id.accept_eula_btn).performClick();
        idle();

        assertTrue(app.getSharedPreferences("eula_preferences", 0).getBoolean("eula_accepted", false));
        assertTrue(shown(activity) instanceof GetStartedFragment);
    }

    @Test
    public void declineAsksAndOkCloses() {
        MainActivity activity = startMain();

        activity.findViewById(R.id.decline_eula_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign out", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The negative button just closes the dialog: the activity stays and the EULA is still
        // shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(shown(activity) instanceof EulaFragment);

        activity.findViewById(R.id.decline_eula_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The false default means the key must be absent or stored false.
        assertFalse(app.getSharedPreferences("eula_preferences", 0).getBoolean("eula_accepted", false));
    }
}
