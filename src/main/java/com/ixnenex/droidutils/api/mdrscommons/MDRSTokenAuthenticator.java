/*
 * Renews the access token when OkHttp reports a 401. It trades the stored refresh token for a new
 * token set, then retries the request with the new authtoken header. authenticate is the OkHttp
 * hook; authenticateWithRefreshToken does the exchange and is public, so it can also be called
 * directly. Tokens are read from and written to MDRSAuthPreferences. A 401 from the refresh call
 * itself clears them and posts a sign-out notification.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.NotificationUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.ThreadUtils;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Route;

import retrofit2.Response;

public class MDRSTokenAuthenticator implements Authenticator {

    private static final String TAG = MDRSTokenAuthenticator.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Static, and used only inside the synchronized refresh, so one refresh at a time counts its
     * attempts.
     */
    private static int retryCount = 0;

    public static final int MAX_RETRY = 3;

    /**
     * Runs the refresh synchronously on the calling thread, one thread at a time, so each refresh
     * sends the refresh token that the one before it stored. Returns true only when a new token set
     * has been stored.
     */
    public static synchronized boolean authenticateWithRefreshToken() {
        MDRSCommonsApi commonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();

        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();

        if (StringUtils.isBlank(refreshToken)) {
            return false;
        }

        try {
            // increment the retry count
            retryCount++;

            // execute() blocks the calling thread until the refresh request completes.
            Response<MDRSApiResponse<LoginToken>> loginTokenResponse = commonsApi.generateAccessToken(refreshToken).execute();

            if (!loginTokenResponse.isSuccess()) {
                String errorBody = loginTokenResponse.errorBody().string();
                logger.e(new Exception(errorBody));

                // Only a 401 is treated as a revoked token; any other error code returns false and
                // leaves the stored tokens in place.
                if (loginTokenResponse.code() == 401) {
                    // Revoked token.
                    MDRSAuthPreferences.Instance.clear();
                    String appName = AppDelegateBase.getInstance().getMdrsApplication().getDisplayName();
                    NotificationUtils.showNotification(android.R.drawable.stat_notify_error, appName, "Authentication Error", "You have been sign out of your account. Click here to re-enter your credentials.");
                }

                return false;
            }

            // A null body or result throws here, and the catch below retries that case just like a
            // network failure.
            LoginToken loginToken = loginTokenResponse.body().getResult();

            MDRSAuthPreferences.Instance.setAuthToken(loginToken.getToken());
            MDRSAuthPreferences.Instance.setAuthTokenExpire(loginToken.getExpires());
            MDRSAuthPreferences.Instance.setRefreshToken(loginToken.getRefreshToken());

            return true;

        } catch (Exception ex) {
            logger.e(ex);

            // The count grows across the recursion because each finally reset runs only as its
            // call returns. Attempts raise it to 1, 2, 3 and 4, and the fourth failure (4 >
            // MAX_RETRY) ends the chain, so at most four requests are sent. synchronized is
            // reentrant, so the recursive call does not block on its own lock.
            if (retryCount <= MAX_RETRY) {
                // Retry this after a short pause.
                ThreadUtils.sleep(10);
                return authenticateWithRefreshToken();
            }

            return false;

        } finally {

            // reset the retry count before returning
            retryCount = 0;
        }
    }

    @Override
    public Request authenticate(Route route, okhttp3.Response response) throws IOException {
        // A 401 from the refresh endpoint returns null here, which tells OkHttp to stop instead of
        // trying to refresh again in a loop.
        if (response != null &&
                response.request() != null &&
                response.request().url() != null) {
            String requestUrl = response.request().url().toString();
            if (requestUrl.toLowerCase().endsWith("auth/generate_access_token/") ||
                    requestUrl.toLowerCase().endsWith("auth/generate_access_token")) {

                logger.d("generate_access_token endpoint return 401, ignore retry.");
                return null;
            }
        }

        String refreshToken = MDRSAuthPreferences.Instance.getRefreshToken();
        if (!StringUtils.isBlank(refreshToken)) {
            boolean success = authenticateWithRefreshToken();
            if (success) {
                // Copies the failed request with the newly stored token in the authtoken header,
                // replacing any earlier value; OkHttp sends this copy as the retry.
                return response.request().newBuilder()
                        .header(MDRSCommonsApi.HEADER_AUTH_TOKEN_NAME, MDRSAuthPreferences.Instance.getAuthToken())
                        .build();
            }
        }

        // Returning null makes OkHttp hand the 401 response back to the caller.
        return null;
    }
}
