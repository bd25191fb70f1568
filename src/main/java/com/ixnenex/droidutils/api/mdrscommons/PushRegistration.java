package com.ixnenex.droidutils.api.mdrscommons;

/**
 * One push token of the user. provider is one of the PUSH_PROVIDER_ names, e.g.
 * Constants.PUSH_PROVIDER_GOOGLE_CLOUD_MESSAGING.
 */
public class PushRegistration {

    private String id;
    private String provider;
    private String token;

    public void setId(String id) {
        this.id = id;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
