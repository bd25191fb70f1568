package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Result of a login or token refresh. expires is the expiry time of token; refreshToken gets a new
 * pair once it has expired.
 */
public class LoginToken {

    private String token;
    private long expires;
    private String refreshToken;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
