/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls.
 */
package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * A named permission that an authorization asks for, with its optional scope data.
 */
public class Scope {
    final String name;
    final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String toString() {
        return data == null ? name : name + data;
    }
}
