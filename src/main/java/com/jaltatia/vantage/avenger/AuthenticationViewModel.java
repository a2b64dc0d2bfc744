/*
 * Exposes whether the user is signed in as LiveData, decided by whether a refresh token is stored
 * in COMMON_PREF. On construction it also makes sure a usable access token exists: it schedules a
 * one-off refresh job if the stored token has expired, or otherwise hands the current token to
 * LoginUtils. login starts AuthenticationService, and the state is read again only when
 * onRefreshTokenChanged is called.
 */
package com.jaltatia.vantage.avenger;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.lwa.RefreshTokenWorker;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.util.Date;

public class AuthenticationViewModel extends AndroidViewModel {

    public static final String LOG_TAG = "AuthenticationViewModel";
    MultiPreferences multiPreferences;
    private String authToken;

    public enum AuthenticationState {
        UNAUTHENTICATED,        // Initial state, the user needs to authenticate
        AUTHENTICATED,   // The user has authenticated successfully
        INVALID_AUTHENTICATION  // Authentication failed
    }

    /**
     * Written with setValue, so every method that changes it must run on the main thread.
     */
    final MutableLiveData<AuthenticationState> authenticationState = new MutableLiveData<>();


    public AuthenticationViewModel(Application application) {
        super(application);

        multiPreferences = new MultiPreferences("COMMON_PREF", application);
        String refreshToken = multiPreferences.getString("REFRESH_TOKEN", "");
        if (!TextUtils.isEmpty(refreshToken)) {
            Log.d(LOG_TAG, "REFRESH_TOKEN exists");
            // A missing expiry defaults to now, so it counts as expired. For example, an expiry
            // 90000 ms ahead gives expiringIn of 90000, which is logged as 90 seconds, and no
            // refresh job runs.
            Long expirationTime = multiPreferences.getLong("ACCESS_TOKEN_EXPIRATION_TIME_KEY", new Date().getTime());
            Long expiringIn = expirationTime - new Date().getTime();
            Log.d(LOG_TAG, "ACCESS_TOKEN expires in : " + expiringIn/1000 + " seconds.");
            if(expiringIn <= 0) {
                Log.d(LOG_TAG, "Access token expired. Launching RefreshTokenWorker");
                final Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                // The job waits for a network connection. Earlier jobs with the same tag are
                // cancelled first, so repeated constructions do not stack refresh jobs.
                OneTimeWorkRequest refreshTokenWorkRequest = new OneTimeWorkRequest.Builder(RefreshTokenWorker.class)
                        .addTag(RefreshTokenWorker.TAG).setConstraints(constraints).build();
                WorkManager workManager = WorkManager.getInstance(application);
                workManager.cancelAllWorkByTag(RefreshTokenWorker.TAG);
                workManager.enqueue(refreshTokenWorkRequest);
            } else {
                LoginUtils.setAccessTokenInService(application);
            }
            // The state becomes AUTHENTICATED as soon as a refresh token exists, even while a new
            // access token is still being fetched.
            authenticationState.setValue(AuthenticationState.AUTHENTICATED);
        }
        else {
            Log.d(LOG_TAG, "REFRESH_TOKEN do not exists");
            authenticationState.setValue(AuthenticationState.UNAUTHENTICATED);
        }

    }

    /**
     * Derives the state again from the stored refresh token. An empty or missing token means
     * UNAUTHENTICATED.
     */
    public void onRefreshTokenChanged() {
        Log.d(LOG_TAG, "onSharedPreferenceChanged : ");

        if (!TextUtils.isEmpty(multiPreferences.getString("REFRESH_TOKEN", ""))) {
            Log.i(LOG_TAG, "REFRESH_TOKEN exists");
            authenticationState.setValue(AuthenticationState.AUTHENTICATED);
        }
        else {
            Log.d(LOG_TAG, "REFRESH_TOKEN do not exists");
            authenticationState.setValue(AuthenticationState.UNAUTHENTICATED);
        }

    }


    public String getAuthToken() {
        return authToken;
    }

    public MutableLiveData<AuthenticationState> getAuthenticationState() {
        Log.d(LOG_TAG, "AuthenticationState = " + authenticationState.toString());
        return authenticationState;
    }

    public void login() {
        authenticateWithAmazon();
    }

    /**
     * Sets UNAUTHENTICATED without touching the stored tokens.
     */
    public void refuseAuthentication() {
        authenticationState.setValue(AuthenticationState.UNAUTHENTICATED);
    }


    private void authenticateWithAmazon() {

        Log.d(LOG_TAG, "authenticateWithAmazon()");

        // The service runs the sign-in, and this method does not change the state itself.
        Intent Login_intent = new Intent(getApplication(),AuthenticationService.class);
        getApplication().startService(Login_intent);

    }
}
