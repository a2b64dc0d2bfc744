/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls. See RequestContext for the sign-in it plays.
 */
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthorizationManager {

    /**
     * The sign-in service's hand-off to the token endpoint stand-in: each authorization code it
     * issued, with the PKCE challenge and method it was issued for.
     */
    public static final Map<String, String[]> ISSUED_CODES = new ConcurrentHashMap<>();

    /**
     * Records the request on its context; the user's consent comes on the context's onResume.
     */
    public static void authorize(AuthorizeRequest request) {
        request.requestContext.pendingRequest = request;
    }

    /**
     * Nothing is kept on the device between sign-ins, so signing out always succeeds.
     */
    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        listener.onSuccess(null);
    }
}
