/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls.
 */
package com.amazon.identity.auth.device.api.authorization;

public class ProfileScope {
    public static Scope profile() {
        return new Scope("profile", null);
    }

    public static Scope postalCode() {
        return new Scope("postal_code", null);
    }
}
