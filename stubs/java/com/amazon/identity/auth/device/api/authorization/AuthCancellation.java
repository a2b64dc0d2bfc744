/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls.
 */
package com.amazon.identity.auth.device.api.authorization;

/**
 * The user left the sign-in before it completed.
 */
public class AuthCancellation {
}
