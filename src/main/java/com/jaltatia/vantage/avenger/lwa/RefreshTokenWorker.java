/*
 * Runs as a WorkManager job that posts a refresh_token grant to LoginUtils.LWA_URL and, only on
 * HTTP 200, parses the answer into TokenResponse and stores it through LoginUtils. The refresh
 * token and client id come from the "COMMON_PREF" MultiPreferences, so the values are the ones any
 * process wrote through MultiProvider. A refused answer and an IOException both fall through to
 * the same retry scheduling.
 */
package com.jaltatia.vantage.avenger.lwa;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Exchanges the stored refresh token for a new access token, as AuthenticationService does, and
 * schedules the next refresh. A failure schedules a retry after
 * LoginUtils.REFRESH_TOKEN_ERROR_RETRY_TIME_IN_MS.
 */
public class RefreshTokenWorker extends Worker {
    public static final String TAG = "RefreshTokenWorker";

    public RefreshTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // A key that is absent reads as "", and the request is still sent with that empty value.
        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", context);
        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", multiPreferences.getString(LoginUtils.REFRESH_TOKEN_KEY, ""))
                .add("client_id", multiPreferences.getString(LoginUtils.CLIENT_ID_KEY, ""))
                .build();
        Request request = new Request.Builder().url(LoginUtils.LWA_URL).post(formBody).build();
        // execute() blocks, which doWork allows because WorkManager calls it off the main thread;
        // try-with-resources closes the response on the success return as well.
        try (Response response = Utils.getOkhttp().newCall(request).execute()) {
            // Any other code, such as 400 or 500, is logged and takes the same path as a network
            // error.
            if (response.code() == 200) {
                // Gson leaves fields that are missing from the body at their defaults, so
                // refresh_token would be null and expires_in 0.
                TokenResponse tokenResponse = new Gson().fromJson(response.body().string(), TokenResponse.class);
                LoginUtils.saveRefreshToken(context, tokenResponse.refresh_token);
                LoginUtils.saveAccessTokenAndExpirationTime(context, tokenResponse.access_token, tokenResponse.expires_in);
                LoginUtils.initializeRefreshTokenWorker(context);
                return Result.success();
            }
            Log.e(TAG, "refresh token refused, response code " + response.code());
        } catch (IOException e) {
            Log.e(TAG, "refresh token request failed", e);
        }
        // Result.failure stops WorkManager from retrying this work itself, so the retry comes only
        // from the work that LoginUtils schedules here.
        LoginUtils.initializeRefreshTokenWorkerAfterFailure(context);
        return Result.failure();
    }
}
