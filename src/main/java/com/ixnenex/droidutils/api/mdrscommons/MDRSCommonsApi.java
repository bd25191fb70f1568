/*
 * Retrofit interface for the service's HTTP endpoints. Retrofit generates the implementation, and
 * each method returns a Call that the caller runs with execute() or enqueue(). Paths are relative
 * to the base URL the Retrofit instance was built with, and every reply is wrapped in
 * MDRSApiResponse. Calls identify themselves with one of three headers: the app name, the refresh
 * token when asking for a new access token, or the auth token for signed-in calls.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.internal.LinkedTreeMap;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MDRSCommonsApi {

    /**
     * MDRSTokenAuthenticator uses HEADER_AUTH_TOKEN_NAME when it rewrites a failed request with a
     * fresh token.
     */
    String HEADER_APP_NAME = "appname";
    String HEADER_AUTH_TOKEN_NAME = "authtoken";
    String HEADER_REFRESH_TOKEN = "refreshtoken";

    /**
     * The only endpoint here that sends no identifying header; the app name goes in the path
     * instead.
     */
    @GET("application/{appname}/")
    Call<MDRSApiResponse<MDRSApplication>> getApplication(@Path("appname") String appName);

    /**
     * LinkedTreeMap is Gson's internal map type, so the result is read as a plain map of parsed
     * JSON values.
     */
    @GET("user/{usernameOrEmail}/")
    Call<MDRSApiResponse<LinkedTreeMap<String, Object>>> userExists(@Header(HEADER_APP_NAME) String appName, @Path("usernameOrEmail") String usernameOrEmail);

    @POST("auth/")
    Call<MDRSApiResponse<LoginToken>> login(@Header(HEADER_APP_NAME) String appName, @Body LoginRequest request);
    /**
     * Sends only the refresh token. MDRSTokenAuthenticator calls this synchronously and does not
     * try to re-authenticate when this endpoint itself answers 401.
     */
    @POST("auth/generate_access_token/")
    Call<MDRSApiResponse<LoginToken>> generateAccessToken(@Header(HEADER_REFRESH_TOKEN) String refreshToken);

    @POST("auth/generate_aws_openid_token/")
    Call<MDRSApiResponse<AWSOpenIdToken>> generateAwsOpenIdToken(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    @GET("user/self/")
    Call<MDRSApiResponse<User>> getSelfUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

    @PUT("user/")
    Call<MDRSApiResponse<User>> updateUser(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body User user);

    @POST("user/")
    Call<MDRSApiResponse<User>> saveUser(@Header(HEADER_APP_NAME) String appName, @Body User user);

    /**
     * Here and on the other raw MDRSApiResponse endpoints, the result has no declared type, so
     * callers look only at the result type and the error.
     */
    @POST("user/create_reset_password")
    Call<MDRSApiResponse> createResetPassword(@Header(HEADER_APP_NAME) String appName, @Body CreateResetPasswordRequest request);


    @POST("payment/")
    Call<MDRSApiResponse<Payment>> savePayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body Payment request);

    @DELETE("payment/{paymentId}")
    Call<MDRSApiResponse> deleteUserPayment(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("paymentId") String paymentId);

    @GET("payment/promo_code/{promoCode}")
    Call<MDRSApiResponse<BillingSku>> verifyPromoCode(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("promoCode") String promoCode);


    /**
     * POST and PUT on the same path differ only in HTTP verb; both return a list of registrations.
     */
    @POST("user/push_registrations")
    Call<MDRSApiResponse<List<PushRegistration>>> savePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PushRegistration request);

    @PUT("user/push_registrations")
    Call<MDRSApiResponse<List<PushRegistration>>> saveOrUpdatePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PushRegistration request);

    @DELETE("user/push_notifications/{pushRegistrationId}")
    Call<MDRSApiResponse> deletePushRegistration(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("pushRegistrationId") String pushRegistrationId);

    /**
     * pushProvider takes an identifier such as Constants.PUSH_PROVIDER_GOOGLE_CLOUD_MESSAGING.
     */
    @DELETE("user/push_notifications/providers/{pushProvider}")
    Call<MDRSApiResponse<List<PushRegistration>>> deletePushRegistrationsByProvider(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("pushProvider")String pushProvider);

    @POST("user/push_notifications/{pushProvider}")
    Call<MDRSApiResponse> sendPushMessage(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("pushProvider")String pushProvider, @Body PushMessage request);

    /**
     * The string map is sent as a JSON object whose keys are the map's keys.
     */
    @POST("ack_queue/{messageId}")
    Call<MDRSApiResponse> ackMessage(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Path("messageId") String messageId, @Body Map<String,String> status);

    /**
     * The result is the generated URL as a plain string.
     */
    @POST("user/s3/presigned_url")
    Call<MDRSApiResponse<String>> generatePresignedUrl(@Header(HEADER_AUTH_TOKEN_NAME) String authToken, @Body PresignedUrlRequest request);

    @DELETE("user/s3")
    Call<MDRSApiResponse> deleteUserAssetsFromS3(@Header(HEADER_AUTH_TOKEN_NAME) String authToken);

}
