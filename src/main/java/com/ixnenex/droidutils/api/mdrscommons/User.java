package com.ixnenex.droidutils.api.mdrscommons;

import java.util.List;
import java.util.Map;

/**
 * The user account, sent when registering or updating and returned for the signed-in user with
 * its payments and push registrations.
 */
public class User {

    private String applicationName;
    private String deviceId;
    private String username;
    private String email;
    private String password;
    private String confirmPassword;
    private Map<String, String> metadata;
    private List<Payment> payments;
    private List<PushRegistration> pushRegistrations;

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword = confirmPassword;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    /**
     * True when one of the push registrations has this provider (ignoring case) and exactly this
     * token. A user without registrations, or a null token, gives false.
     */
    public boolean hasPushRegistration(String provider, String token) {
        if (pushRegistrations != null && token != null) {
            for (PushRegistration pushRegistration : pushRegistrations) {
                if (provider.equalsIgnoreCase(pushRegistration.getProvider())
                        && token.equals(pushRegistration.getToken())) {
                    return true;
                }
            }
        }

        return false;
    }
}
