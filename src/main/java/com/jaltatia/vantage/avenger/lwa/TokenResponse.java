package com.jaltatia.vantage.avenger.lwa;

/**
 * The token endpoint's answer, as Gson reads it. expires_in is in seconds.
 */
public class TokenResponse {
    public String access_token;
    public String refresh_token;
    public long expires_in;
}
