package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Request body for logging in with either the username or the e-mail address.
 */
public class LoginRequest {

    private String usernameOrEmail;
    private String password;

    public void setUsernameOrEmail(String usernameOrEmail) {
        this.usernameOrEmail = usernameOrEmail;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
