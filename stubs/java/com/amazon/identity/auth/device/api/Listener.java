/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls.
 */
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
