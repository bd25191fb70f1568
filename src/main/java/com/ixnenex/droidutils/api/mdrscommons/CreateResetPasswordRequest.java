package com.ixnenex.droidutils.api.mdrscommons;

/**
 * Request body asking the server to e-mail reset password instructions to the account.
 */
public class CreateResetPasswordRequest {

    private String usernameOrEmail;

    public void setUsernameOrEmail(String usernameOrEmail) {
        this.usernameOrEmail = usernameOrEmail;
    }
}
