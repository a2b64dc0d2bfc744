/*
 * Follows call state broadcasts to tell whether any call is active. It keeps one flag for the
 * Spaces call and the id of the single SIP call being tracked, and combines them into the static
 * hasActiveCall. Each broadcast is also forwarded to JniService as the call id and the state's
 * ordinal. The SIP id and hasActiveCall are static and shared by all receiver instances, while
 * spacesIsActive belongs to each receiver object.
 */
package com.jaltatia.vantage.avenger.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jaltatia.vantage.avenger.Constants;

import java.util.Arrays;

public class VantageCallStateReceiver extends BroadcastReceiver {
    public static final String TAG = VantageCallStateReceiver.class.getSimpleName();
    private static boolean hasActiveCall;
    private static int sipActiveCallId = -1;
    private boolean spacesIsActive = false;

    public static boolean hasActiveCall() {
        return hasActiveCall;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.jaltatia.android.deskphoneservices.action.CALL_STATE".equals(intent.getAction())) {
            int callId = intent.getIntExtra("callId", -1);
            String callStateString = intent.getStringExtra("callState");
            Log.d(TAG, "received CALL_STATE broadcast with callID=" + callId + " and state=" + callStateString);
            // Unknown or missing state strings become IDLE.
            ExportedCallState state = ExportedCallState.valueOfOrDefault(callStateString);

            // SPACES_CALL_ID marks the Spaces call, any other id is a SIP call
            if (callId == Constants.SPACES_CALL_ID) {
                spacesIsActive = state == ExportedCallState.ACTIVE;
            }
            else {
                // ACTIVE, MUTED or UNMUTED makes this call the tracked SIP call. Any other state
                // clears the tracking only for that same call id, so events from other calls leave
                // it unchanged.
                if (state == ExportedCallState.ACTIVE || state == ExportedCallState.MUTED || state == ExportedCallState.UNMUTED) {
                    sipActiveCallId = callId;
                }
                else if (sipActiveCallId == callId) {
                    sipActiveCallId = -1;
                }
            }
            // Example: SIP call 3 goes ACTIVE, so the id is 3 and the result is true; a later
            // ENDED for call 5 leaves 3; ENDED for call 3 resets the id to -1, giving false unless
            // Spaces is active.
            hasActiveCall = spacesIsActive || sipActiveCallId > -1;
            // Passes the ordinal, so reordering ExportedCallState changes the numbers the native
            // side receives.
            JniService.getInstance().onVantageCallStateChanged(callId, state.ordinal());
        }
    }

    public enum ExportedCallState {
        IDLE,
        DIAL,
        REMOTE_ALERTING,
        ALERTING,
        ACTIVE,
        MUTED,
        UNMUTED,
        HELD,
        ENDED,
        FAILED;

        public static ExportedCallState valueOfOrDefault(String str){
            // Matches by exact, case-sensitive constant name.
            return Arrays.stream(ExportedCallState.values()).filter(v->v.toString().equals(str)).findFirst().orElse(IDLE);
        }
    }
}
