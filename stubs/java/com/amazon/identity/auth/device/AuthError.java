/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls. See RequestContext for the sign-in it plays.
 */
package com.amazon.identity.auth.device;

/**
 * A failed authorization or sign-out.
 */
public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
