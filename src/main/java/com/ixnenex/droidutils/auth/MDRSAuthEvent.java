/*
 * Carries a single authenticated flag, fixed by the constructor and only readable afterwards.
 */
package com.ixnenex.droidutils.auth;

public class MDRSAuthEvent {

    private boolean authenticated;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public MDRSAuthEvent(boolean authenticated){
        this.authenticated = authenticated;
    }
}
