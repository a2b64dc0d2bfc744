/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls. The sign-in page is skipped: the user consents at once.
 */
package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

import java.util.UUID;

/**
 * Carries an authorization from authorize to the listener. On onResume, a pending request is
 * granted: a new authorization code is issued for its PKCE challenge and handed to the listener.
 */
public class RequestContext {
    public static final String CLIENT_ID = "amzn1.application-oa2-client.standin";

    private final Context context;
    private AuthorizeListener listener;
    public AuthorizeRequest pendingRequest;

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        AuthorizeRequest request = pendingRequest;
        if (request == null || listener == null) {
            return;
        }
        pendingRequest = null;
        String code = UUID.randomUUID().toString();
        AuthorizationManager.ISSUED_CODES.put(code, new String[]{request.codeChallenge, request.codeChallengeMethod});
        listener.onSuccess(new AuthorizeResult(code, "amzn://" + context.getPackageName(), CLIENT_ID));
    }
}
