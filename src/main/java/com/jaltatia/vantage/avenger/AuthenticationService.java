/*
 * Runs the Login with Amazon sign-in and the token exchange in the background. On creation it
 * exchanges any stored refresh token for a new access token. On start, if no refresh token is
 * stored, it registers an authorize listener on a new RequestContext and launches authorization
 * with PKCE parameters. A successful authorization passes its code to doPostRequest, which posts
 * to the token endpoint and then either saves the returned tokens and schedules refreshing, or
 * clears all stored tokens and signs out. Both paths share the COMMON_PREF preferences and the
 * token-posting logic.
 */
package com.jaltatia.vantage.avenger;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.lwa.TokenResponse;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;
import com.google.gson.Gson;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService extends Service {

    public static final String TAG = "AuthenticationService";
    private MultiPreferences multiPreferences;
    private RequestContext requestContext;
    /**
     * Event code passed through doPostRequest when an authorization code is exchanged.
     */
    public static final int FirstMainActivityDoPostRequest = 101;
    /**
     * Created lazily on the main looper the first time a post fails, then reused for every retry.
     */
    private Handler handler;
    boolean isFirstTime = true;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because onStartCommand reads it, and the framework calls onCreate
        // before the first onStartCommand.
        multiPreferences = new MultiPreferences("COMMON_PREF", this);
        String refreshToken = multiPreferences.getString("REFRESH_TOKEN", "");
        if (!TextUtils.isEmpty(refreshToken)) {
            Log.d(TAG, "REFRESH_TOKEN found");
            // Exchanges the stored refresh token at once, so a fresh access token is requested
            // each time the service is created.
            getAccessTokenFromRefreshToken(refreshToken,200);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Starting AuthenticationService");
        // check if user signed in
        if (!TextUtils.isEmpty(multiPreferences.getString("REFRESH_TOKEN", ""))){
            Log.d(TAG, "REFRESH_TOKEN found");
            Log.d(TAG, "onStartCommand: REFRESH_TOKEN found");
        }else{
            Log.d(TAG, "REFRESH_TOKEN not found");
            userLogin();
            Log.d(TAG, "Calling to requestContext.onResume()");
            // userLogin has just created requestContext, so it is non-null here. Resuming it lets
            // the context process the pending authorization response.
            requestContext.onResume();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void userLogin() {
        Log.d(TAG, "userLogin()");
        // The listener must be registered on the context before authorize is called, which is why
        // the context is created first.
        createAmazonRequestContext();
        launchAmazonAuthorizationManager();
    }

    private void createAmazonRequestContext() {
        // Create the RequestContext object
        requestContext = RequestContext.create(getApplicationContext());

        // attach your authorization listener to the request context
        requestContext.registerListener(new AuthorizeListener() {
            /* Authorization was completed successfully. */
            @Override
            public void onSuccess(AuthorizeResult result) {

                // These three values and the stored code verifier form an authorization_code
                // grant. The verifier must match the challenge sent in
                // launchAmazonAuthorizationManager, or the endpoint rejects the code.
                final String authorizationCode = result.getAuthorizationCode();
                final String redirectURI = result.getRedirectURI();
                final String clientId = result.getClientId();

                MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", getApplicationContext());
                // Saved so that later refresh requests in getAccessTokenFromRefreshToken can send
                // the same client id.
                multiPreferences.setString("CLIENT_ID_KEY", result.getClientId());

                RequestBody formBody;

                Log.d(TAG, "Preparing request for token");

                formBody = new FormBody.Builder()
                        .add("grant_type", "authorization_code")
                        .add("code", authorizationCode)
                        .add("redirect_uri", redirectURI)
                        .add("client_id", clientId)
                        .add("code_verifier", LoginUtils.getCodeVerifier())
                        .build();

                Log.d(TAG, "Post request for refresh token");
                doPostRequest(formBody, FirstMainActivityDoPostRequest);
            }

            /* There was an error during the attempt to authorize the
	         application. */
            @Override
            public void onError(AuthError ae) {
                // Errors and cancellations are only logged. No token request is made, and stored
                // tokens are left as they are.
                Log.e(TAG, "AuthError during authorization", ae);

            }

            /* Authorization was cancelled before it could be completed. */
            @Override
            public void onCancel(AuthCancellation cancellation) {
                Log.e(TAG, "User cancelled authorization");
            }
        });
    }

    private void launchAmazonAuthorizationManager() {
        try {
            // Builds the alexa:all scope data: the product id plus a productInstanceAttributes
            // object holding the device serial number.
            final JSONObject pi = new JSONObject();
            pi.put("deviceSerialNumber", LoginUtils.getProductDsn());
            final JSONObject scopeData = new JSONObject();
            scopeData.put("productInstanceAttributes", pi);
            scopeData.put("productID", LoginUtils.getProductId());

            // Requests the profile, postal code and alexa:all scopes as an authorization-code
            // grant with a code challenge. The result therefore arrives as a code, not a token,
            // and onSuccess must exchange it.
            AuthorizationManager.authorize(
                    new AuthorizeRequest
                            .Builder(requestContext)
                            .addScopes(ProfileScope.profile(), ProfileScope.postalCode(), ScopeFactory.scopeNamed("alexa:all", scopeData))
                            .forGrantType(AuthorizeRequest.GrantType.AUTHORIZATION_CODE)
                            .withProofKeyParameters(LoginUtils.getCodeChallenge(), LoginUtils.getCodeChallengeMethod())
                            .build());

        } catch (JSONException e) {
            // Either exception ends the sign-in attempt with only a log entry.
            Log.e(TAG, "JSONException", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException", e);
        }
    }

    /**
     * Posts a token form asynchronously, and the form decides whether the request is a code
     * exchange or a refresh. OkHttp runs the callbacks on its own background thread, not on the
     * main thread.
     */
    public void doPostRequest(final RequestBody form, final int checkRefreshTokenEvent) {
        final OkHttpClient okclient = new OkHttpClient();
        try {
            if (okclient.cache() != null) {
                okclient.cache().delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "ERROR !!! ");
        }

        Request request = new Request.Builder().url("https://api.amazon.com/auth/O2/token").post(form).build();
        Log.i(TAG, "okclient.newCall(request).enqueue(new Callback() {");
        okclient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure");
                call.cancel();
                Log.d(TAG, "onFailure: failed to generate refreshToken");
                if  (handler == null) {
                    handler = new Handler(getMainLooper());
                }
                // After a network failure the same form is retried after 3000 ms. Each further
                // failure schedules another retry, so attempts continue until some response
                // arrives.
                handler.postDelayed(() -> {doPostRequest(form, checkRefreshTokenEvent);}, 3000);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int code = response.code();
                Log.i(TAG, "Response code: " + code);

                // Any status other than 200 ends the session. The access token is cleared in
                // LoginUtils, both stored tokens are blanked, the authorization state is signed
                // out, and LoginUtils.logout runs.
                if (code != 200) {
                    Log.e(TAG, "Error creating refresh token, do not login to app!");
                    response.close();
                    MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", AuthenticationService.this);
                    // clear access token from LoginUtils local
                    LoginUtils.setAccessToken(AuthenticationService.this, "");
                    // clear refresh token and access token from shared preferences
                    multiPreferences.setString("REFRESH_TOKEN", "");
                    multiPreferences.setString("ACCESS_TOKEN", "");
                    AuthorizationManager.signOut(getApplicationContext(), new Listener<Void, AuthError>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "log out form app after error getting refresh token");

                        }

                        @Override
                        public void onError(AuthError ex) {
                            Log.e(TAG, "Error clearing authorization state.", ex);
                        }
                    });

                    LoginUtils.logout(AuthenticationService.this);
                    // setting REBOOT_REQUIRE_KEY setting parameter to true for logging out from app
                    Log.d(TAG, "sign out, setting REBOOT_REQUIRE_KEY setting parameter to true");
                    multiPreferences.setBoolean("REBOOT_REQUIRE_KEY", true);
                    // Returns before the body is read, because the response has already been
                    // closed above.
                    return;
                }

                // string() reads the whole body and closes the response.
                final String body = response.body().string();

                // Maps the body onto TokenResponse's refresh_token, access_token and expires_in
                // fields. The refresh token is saved first, then the access token with its
                // lifetime, and only then is the refresh worker started and the microphone
                // unmuted.
                final TokenResponse tokenResponse = new Gson().fromJson(body, TokenResponse.class);
                LoginUtils.saveRefreshToken(AuthenticationService.this, tokenResponse.refresh_token);
                LoginUtils.saveAccessTokenAndExpirationTime(AuthenticationService.this, tokenResponse.access_token, tokenResponse.expires_in);

                LoginUtils.initializeRefreshTokenWorker(getApplicationContext());

                LoginUtils.unmuteMicrophoneInLogin(getApplicationContext());



            }
        });
    }

    /**
     * Builds a refresh_token grant with the client id saved at the first sign-in, falling back to
     * the built-in id when none is stored. It goes through the same doPostRequest path, so a
     * rejected refresh token also signs the user out.
     */
    private void getAccessTokenFromRefreshToken(String refreshToken, int checkRefreshTokenEvent) {
        Log.i(TAG, "getAccessTokenFromRefreshToken()");

        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", this);

        RequestBody formBody = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("client_id", multiPreferences.getString("CLIENT_ID_KEY", "amzn1.application-oa2-client.CLIENT_ID_PLACEHOLDER"))
                .build();
        doPostRequest(formBody,checkRefreshTokenEvent);
    }

}
