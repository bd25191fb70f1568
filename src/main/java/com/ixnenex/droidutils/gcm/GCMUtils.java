/*
 * GCM helpers that run registration and server reporting as tasks on one shared background thread
 * and return futures to callers. registerGCM gets an InstanceID token for the app's sender id and
 * stores it in GCMLocalPreferences; report2Server later reads that stored token together with the
 * auth token and sends it to the commons API, marking it reported on success. unregisterGCM
 * deletes the instance id and clears the stored preferences, and checkPlayServices reports whether
 * Google Play services can be used.
 */
package com.ixnenex.droidutils.gcm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public final class GCMUtils {

    private static final String TAG = GCMUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * A single thread means tasks run one at a time in the order submitted, so a report queued
     * after a registration reads the token that registration stored.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Request code handed to the Play services error dialog.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0x0384;

    public static final Future<String> registerGCM(final Context context) {
        return executorService.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                AppDelegateBase appDelegateBase = AppDelegateBase.getInstance();
                String senderId = appDelegateBase.getMdrsApplication().getGcmSenderId();
                if(StringUtils.isBlank(senderId)){
                    // Without a sender id no token request is made; the exception is thrown from
                    // Future.get.
                    throw new Exception("unable to register gcm, no sender id found.");
                }
                InstanceID instanceID = InstanceID.getInstance(context);
                String token = instanceID.getToken(senderId, "GCM", null);
                // The token is stored before being returned so report2Server can read it.
                GCMLocalPreferences.getInstance().setGCMRegistrationToken(token);
                return token;
            }
        });
    }

    public static void unregisterGCM(final Context context) {
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            instanceID.deleteInstanceID();
        } catch (IOException error) {
            logger.e(error);
        } finally {
            // Preferences are cleared even when deleting the instance id fails.
            GCMLocalPreferences.getInstance().clear();
        }
    }

    /**
     * The future yields null when no request was sent, because the stored token or the auth token
     * is blank.
     */
    public static Future<Response<MDRSApiResponse<List<PushRegistration>>>> report2Server() {
        return executorService.submit(new Callable<Response<MDRSApiResponse<List<PushRegistration>>>>() {
            @Override
            public Response<MDRSApiResponse<List<PushRegistration>>> call() throws Exception {
                Response<MDRSApiResponse<List<PushRegistration>>> result = null;
                String gcmToken = GCMLocalPreferences.getInstance().getGCMRegistrationToken();
                String authToken = MDRSAuthPreferences.Instance.getAuthToken();


                if(StringUtils.isBlank(gcmToken)){
                    logger.e(new Exception("gcmToken is null. ignoring report2server"));
                }
                else if(StringUtils.isBlank(authToken)){
                    logger.e(new Exception("user is not logged in. ignoring report2server"));
                }
                else {
                    PushRegistration pushRegistration = new PushRegistration();
                    // Each report uses a new random id for the registration record.
                    pushRegistration.setId(UUID.randomUUID().toString());
                    pushRegistration.setProvider("google_cloud_messaging");
                    pushRegistration.setToken(gcmToken);

                    MDRSCommonsApi mdrsCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();
                    Call<MDRSApiResponse<List<PushRegistration>>> call = mdrsCommonsApi
                            .saveOrUpdatePushRegistration(authToken, pushRegistration);

                    result = call.execute();
                    // Only a successful response sets the reported flag; any other response leaves
                    // it unchanged and is still returned.
                    if(result.isSuccess()){
                        GCMLocalPreferences.getInstance().setSent2Server(true);
                    }
                }

                return result;
            }
        });
    }


    /**
     * Returns true only when Play services are available; on a user-resolvable error it also shows
     * a dialog that cannot be cancelled or dismissed by touching outside it.
     */
    public static boolean checkPlayServices(Activity activity) {
        boolean isServicesAvailable = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDiag = googleAPI.getErrorDialog(activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDiag.setCancelable(false);
                errorDiag.setCanceledOnTouchOutside(false);
                errorDiag.show();
            }
        }
        else {
            isServicesAvailable = true;
        }

        return isServicesAvailable;
    }
}
