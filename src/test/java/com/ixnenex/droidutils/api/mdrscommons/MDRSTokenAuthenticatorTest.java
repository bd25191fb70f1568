/*
 * Logs in a new user while the token lifetime is zero to obtain a token that is already expired.
 * The test then saves that token pair where the authenticator reads it and makes an authenticated
 * call. The call must still return the user, and the stored auth token must have been replaced.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.SignedIn;
import standin.StandIns;
import standin.TestApp;

/** A call with an expired token: the authenticator refreshes it and the call goes through. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MDRSTokenAuthenticatorTest {

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        AppDelegate app = TestApp.start();
        String name = SignedIn.newUser("exp");
        // A lifetime of 0 seconds makes the login below hand out a token that is expired at once.
        StandIns.commons().setTokenLifetimeSeconds(0);
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        LoginToken expired = app.getMdrsCommonsApi().login(SignedIn.APP, login).execute().body().getResult();
        // The normal lifetime is restored before the call, so the refreshed token stays valid when
        // the request is retried.
        StandIns.commons().setTokenLifetimeSeconds(3600);
        MDRSAuthPreferences.Instance.setAuthToken(expired.getToken());
        MDRSAuthPreferences.Instance.setRefreshToken(expired.getRefreshToken());

        User self = app.getMdrsCommonsApi().getSelfUser(expired.getToken()).execute().body().getResult();

        assertEquals(name, self.getUsername());
        // A stored token different from the expired one shows the refresh wrote its new token back
        // to the preferences.
        assertNotEquals(expired.getToken(), MDRSAuthPreferences.Instance.getAuthToken());
    }
}
