/*
 * Manages the device's sign-in state: it builds the S256 code challenge and keeps its verifier,
 * works out product identifiers, stores access and refresh tokens in the "COMMON_PREF"
 * MultiPreferences store, and pushes the access token into the service held by
 * AvengerServiceSingleton. Saving an access token records a refresh time at half its lifetime.
 * initializeRefreshTokenWorker turns that time into a delayed, network-constrained
 * RefreshTokenWorker job, and the failure path reschedules after a fixed ten minutes. All state is
 * static, so codeVerifier and isFirstTime are shared across the whole process. logout reverses
 * this by clearing the service token, cancelling refresh work, wiping both preference stores and
 * restarting MainActivity.
 */
package com.jaltatia.vantage.avenger.lwa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.Constants;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.utils.SystemPropertiesProxy;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginUtils {

    public static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    public static final String REBOOT_REQUIRE_KEY = "REBOOT_REQUIRE_KEY";

    public static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    public static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN";

    public static final String ACCESS_TOKEN_EXPIRATION_TIME_KEY = "ACCESS_TOKEN_EXPIRATION_TIME_KEY";
    private static final String ALGORITHM_SHA_256 = "SHA-256";

    static final String YOUR_CODE_CHALLENGE_METHOD_PLAIN = "plain";
    static final String YOUR_CODE_CHALLENGE_METHOD_S256 = "S256";
    private static final String PRODUCT_ID = "jaltatia_vantage_k1x5";
    private static final String PRODUCT_DSN;
    /**
     * 1000 * 60 * 10 = 600,000 ms, which initializeRefreshTokenWorkerAfterFailure divides by 1000
     * to schedule the retry 600 seconds later.
     */
    public static final Long REFRESH_TOKEN_ERROR_RETRY_TIME_IN_MS = (long) (1000 * 60 * 10); // 10 minutes
    /**
     * Holds the verifier from the most recent getCodeChallenge call and stays empty until that
     * method has run once in this process.
     */
    private static String codeVerifier = "";

    /**
     * Resets to true only when the process starts; the first initializeRefreshTokenWorker call
     * flips it and schedules an immediate refresh.
     */
    public static boolean isFirstTime = true;
    public static final String LWA_URL = "https://api.amazon.com/auth/O2/token";

    static {
        // Read once when the class loads, so a later change to the system property is not seen
        // until the process restarts.
        PRODUCT_DSN = SystemPropertiesProxy.get("ro.jaltatia.phonesn");
    }

    private final static String TAG = LoginUtils.class.getSimpleName();

    /**
     * Read this only after getCodeChallenge, because every challenge call replaces the verifier;
     * an earlier read returns the empty string or a verifier that does not match the latest
     * challenge.
     */
    public static String getCodeVerifier() {
        return codeVerifier;
    }

    /**
     * Three random UUIDs of 36 characters each, hyphens included, give a 108-character verifier.
     */
    private static String generateCodeVerifier() {
        UUID uuid1 = UUID.randomUUID();
        UUID uuid2 = UUID.randomUUID();
        UUID uuid3 = UUID.randomUUID();
        codeVerifier = uuid1.toString() + uuid2.toString() + uuid3.toString();
        return codeVerifier;
    }

    public static String getCodeChallenge() throws NoSuchAlgorithmException {
        // Regenerating here keeps the stored verifier paired with the challenge that this call
        // returns.
        generateCodeVerifier(); // make sure require codeVerifier also exist at same time

        MessageDigest md = MessageDigest.getInstance(ALGORITHM_SHA_256);
        // SHA-256 turns the verifier, encoded with the platform default charset, into a 32-byte
        // digest.
        byte[] digest = md.digest(codeVerifier.getBytes(Charset.defaultCharset()));

        // URL-safe Base64 without padding turns the 32-byte digest into a 43-character challenge,
        // matching the S256 method returned by getCodeChallengeMethod.
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString(digest);
    }

    public static String getProductId() {
        String productId = "";

        // Only the rk3399 platform maps a hardware model; dspg gets the fixed PRODUCT_ID, and any
        // other platform gets an empty string.
        if (Constants.DEVICE_PLATFORM.equals("rk3399")) {
            String deviceModel6Raw = Constants.DEVICE_MODEL6_RAW;
            Log.d(TAG, "deviceModel6Raw = " + deviceModel6Raw);
            if (deviceModel6Raw == null || deviceModel6Raw.isEmpty()) {
                Log.e(TAG, "deviceModel6Raw is invalid = " + deviceModel6Raw);
                return productId;
            }
            // The first six characters select the model, e.g. "K175NW-I" becomes "K175NW", which
            // the switch maps to "K175NW_V3".
            String model6 = deviceModel6Raw.substring(0, 6); // e.g "K175NW-I" --> "K175NW"
            Log.d(TAG, "model6 = " + model6);
            switch (model6) {
                case "K155NN":
                    productId = "K155NN_V3";
                    break;
                case "K155NW":
                    productId = "K155NW_V3";
                    break;
                case "K155CN":
                    productId = "K155CN_V3";
                    break;
                case "K155CW":
                    productId = "K155CW_V3";
                    break;
                case "K175NN":
                    productId = "K175NN_V3";
                    break;
                case "K175NW":
                    productId = "K175NW_V3";
                    break;
                case "K175CN":
                    productId = "K175CN_V3";
                    break;
                case "K175CW":
                    productId = "K175CW_V3";
                    break;
                default:
                    Log.e(TAG, "Unknown model6");
                    // An unrecognised model returns the empty string and skips the success log.
                    return productId;
            }
            Log.i(TAG, "Found product ID for device is " + productId + "(deviceModel6Raw=" + deviceModel6Raw + ")" );
        } else if(Constants.DEVICE_PLATFORM.equals("dspg")) { // Vantage 2 model
            Log.e(TAG, "Vantage 2 model is not supported");
            productId = PRODUCT_ID;
        } else {
            Log.e(TAG, "Device model was not detected correctly");
        }
        return productId;
    }

    public static String getProductDsn() {
        return PRODUCT_DSN;
    }

    public static void saveRefreshToken(Context context, String refreshToken) {
        Log.d(TAG, "saveRefreshToken()");
        // Null or empty tokens return early, so the stored refresh token is kept rather than
        // overwritten with nothing.
        if(TextUtils.isEmpty(refreshToken)) {
            Log.d(TAG,"refreshToken is empty");
            //no setRefreshToken(token), hence don't overwrite with empty value
            return;
        }
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        sharedPref.setString(REFRESH_TOKEN_KEY, refreshToken);
    }

    /**
     * Save access token and its corresponding expiration date. the token will be set with \ref setAccessTokenInService API
     * @param context The context
     * @param accessToken The actual access token
     * @param expiresIn The expiration time in seconds
     */
    public static void saveAccessTokenAndExpirationTime(Context context, String accessToken, long expiresIn) {
        // An empty token leaves both the stored token and its refresh time untouched, and nothing
        // is pushed to the service.
        if(TextUtils.isEmpty(accessToken)) {
            Log.d(TAG,"accessToken is empty");
            return;
        }
        Log.d(TAG, "Saving Expiration time to shared preference : " + expiresIn);
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        sharedPref.setString(ACCESS_TOKEN_KEY, accessToken);
        Log.d(TAG, "Current time : " + new Date().getTime());
        long expirationTime = new Date().getTime() + expiresIn * 1000; // expires in is in seconds and we want it to be in mills
        Log.d(TAG, "Expiration time : " + expirationTime);
        Log.d(TAG, "Expiration date: " + new SimpleDateFormat().format(new Date().getTime() + expiresIn * 1000));

        // Precedence gives expiresIn * 1000 / 2, so the key holds the halfway point rather than
        // the expiry; for expiresIn 3600 it stores now plus 1,800,000 ms, half an hour ahead.
        long refreshHalfLife = new Date().getTime() + expiresIn * 1000 / 2; //refresh token every half its expiry time to make sure its not expired
        sharedPref.setLong(ACCESS_TOKEN_EXPIRATION_TIME_KEY, refreshHalfLife);
        // Reads the token back from preferences and sends it to the service, so the service gets
        // the value just stored.
        setAccessTokenInService(context);
    }

    public static void setAccessTokenInService(Context context) {
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        // A missing token arrives as null and is passed to the service unchanged.
        String token = sharedPref.getString(ACCESS_TOKEN_KEY, null);
        setAccessToken(context, token);
    }

    public static void initializeRefreshTokenWorker(Context context) {
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        // With no stored time the default is now, so timeLeft is 0 and the refresh runs as soon as
        // the network allows.
        Long expirationTime = sharedPref.getLong(ACCESS_TOKEN_EXPIRATION_TIME_KEY, new Date().getTime());
        Long timeLeft = expirationTime - new Date().getTime();

        // The first call in each process ignores the stored time and refreshes at once, for
        // example right after a reboot.
        if(isFirstTime) {
            Log.d(TAG, "force refresh after reboot");
            timeLeft = 0L;
            isFirstTime = false;
        }

        Log.i(TAG, "Creating work manager to refresh token in " + timeLeft/1000 + " seconds from now");

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The delay is truncated to whole seconds, so 1,799,500 ms left becomes 1799 seconds.
        OneTimeWorkRequest refreshTokenWork =
                new OneTimeWorkRequest.Builder(RefreshTokenWorker.class).addTag(RefreshTokenWorker.TAG)
                        .setInitialDelay(timeLeft/1000, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(context);
        // Cancelling all work tagged RefreshTokenWorker.TAG before enqueueing leaves the new
        // request as the only pending refresh job under that tag.
        workManager.cancelAllWorkByTag(RefreshTokenWorker.TAG);
        workManager.enqueue(refreshTokenWork);
    }

    public static void initializeRefreshTokenWorkerAfterFailure(Context context) {
        long retryTimeInMs = REFRESH_TOKEN_ERROR_RETRY_TIME_IN_MS;
        Log.e(TAG, "initializeRefreshTokenWorkerAfterFailure, Creating work manager to refresh token in " + retryTimeInMs/1000 + " seconds from now");

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Builds the same request as initializeRefreshTokenWorker, but always with the fixed retry
        // delay instead of the stored refresh time.
        OneTimeWorkRequest refreshTokenWork =
                new OneTimeWorkRequest.Builder(RefreshTokenWorker.class).addTag(RefreshTokenWorker.TAG)
                        .setInitialDelay(retryTimeInMs/1000, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.cancelAllWorkByTag(RefreshTokenWorker.TAG);
        workManager.enqueue(refreshTokenWork);
    }

    /**
     * Pushes a token into the remote service; logout passes "" to drop the current one.
     */
    public static void setAccessToken(Context context, String token) {
        try {
            // When no instance exists, the context is handed to setContext before getInstance is
            // called again to reach the service.
            if( AvengerServiceSingleton.getInstance() == null)
            {
                Log.e(TAG, "setAccessToken SERVICE IS NULL!!");
                AvengerServiceSingleton.setContext(context);
            }
            AvengerServiceSingleton.getInstance().getService().setAccessToken(token);
            Log.d(TAG, "Success to set token");
        } catch (RemoteException e) {
            Log.e(TAG, "failed to set token: RemoteException", e);
        }
    }

    public static void unmuteMicrophoneInLogin(Context context) { // un-mute microphone switch in first login
        Log.d(TAG, "unmuteMicrophoneInLogin");
        try {
            MultiPreferences shared = new MultiPreferences("COMMON_PREF", context);
            String wakewordEnabled = shared.getString("WAKEWORD_ENABLED_KEY", "");
            // Only the exact value "OFF" counts as disabled; a missing key reads as "" and so
            // turns the wake word on.
            boolean isWakewordEnabled = !"OFF".equals(wakewordEnabled);  //ON by default
            if (isWakewordEnabled) {
                Log.d(TAG, "Wakeword is not explicitly set to off, call wakeWordOn");
                AvengerServiceSingleton.getInstance().getService().wakeWordOn(); // call to service to activate the wakeword
            } else {
                Log.d(TAG, "Wakeword is off, do not change wakeword status");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "wakeWordOn Remote Exception", e);
        }
    }

    /**
     * Order matters: the service token is cleared and refresh work is cancelled before preferences
     * are wiped, so no scheduled refresh can store a new token afterwards.
     */
    public static void logout(Context context) {
        Log.d(TAG, "logout: ");
        // flush data from native
        setAccessToken(context, "");

        WorkManager workManager = WorkManager.getInstance(context);
        Log.i(TAG, "Cancel refresh token worker");
        // Without this cancellation, a pending RefreshTokenWorker could fetch and save fresh
        // tokens after the user has signed out.
        workManager.cancelAllWorkByTag(RefreshTokenWorker.TAG);

        // logout from AMAZON
        String logoutUrl = "https://www.amazon.com/gp/flex/sign-out.html?ie=UTF8&action=sign-out";
        // Opens the sign-out page in whichever app handles ACTION_VIEW.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(logoutUrl));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when starting from a context that is not an activity
        context.startActivity(i);

        Log.d(TAG, "cleaning preferences");
        MultiPreferences sharedPref = new MultiPreferences("COMMON_PREF", context);
        // The two token keys are blanked before clearPreferences wipes the rest of the store.
        sharedPref.setString(REFRESH_TOKEN_KEY, "");
        sharedPref.setString(ACCESS_TOKEN_KEY, "");
        sharedPref.clearPreferences();

        SharedPreferences loginPref = context.getSharedPreferences("login_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = loginPref.edit();
        editor.clear();
        // commit writes synchronously, so the login preferences are already empty when
        // MainActivity restarts.
        editor.commit();

        try {
            AvengerServiceSingleton.getInstance().getService().wakeWordDeactivated(); // call to service to deactivate the wakeword
        } catch (RemoteException e) {
            Log.e(TAG, "wakeWordOff Remote Exception", e);
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        // After a 500 ms delay on the main looper, MainActivity starts with NEW_TASK and
        // CLEAR_TASK, which discards the existing back stack.
        handler.postDelayed(() -> {
            // open MainActivity and show the login screen
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }, 500);
    }

    @NonNull
    public static String getCodeChallengeMethod() {
        // Must stay in step with getCodeChallenge, which produces a SHA-256 challenge rather than
        // a plain one.
        return YOUR_CODE_CHALLENGE_METHOD_S256;
    }

}
