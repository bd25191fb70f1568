/*
 * Uploads bytes to storage in two synchronous steps: it asks the commons API for a presigned PUT
 * URL using the stored auth token, then sends the bytes to that URL with OkHttp. scheduleForUpload
 * runs this on a new thread and, on an exception, hands the bytes to MDRSS3TaskService for
 * background retries starting at count 1. The API object is taken from AppDelegateBase when the
 * class loads, and the HTTP client is built once on first use and then shared.
 */
package com.ixnenex.droidutils.aws;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.PresignedUrlRequest;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;

public final class MDRSS3Utils {

    private static final String TAG = MDRSS3Utils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);
    /**
     * Sent as the presigned URL's lifetime: 24 * 60 * 60 = 86400.
     */
    private static final int mDefaultExpiresSeconds = 24 * 60 * 60;//seconds 24hr


    private static final MDRSCommonsApi mMDRSCommonsApi = AppDelegateBase.getInstance().getMdrsCommonsApi();

    private static OkHttpClient mHttpClient;

    private MDRSS3Utils(){

    }

    public static void upload(String blobKey, String contentType, String content, boolean isPublic) throws Exception {

        // Converts the text with StringUtils.getUTF8Bytes and sends it through the byte overload,
        // so both inputs share one upload flow.
        byte[] data = StringUtils.getUTF8Bytes(content);
        upload(blobKey, contentType, data, isPublic);
    }

    /**
     * Blocks on two network calls, so on Android it must run off the main thread. Any failure is
     * thrown to the caller, which decides whether to retry.
     */
    public static void upload(String blobKey, String contentType, byte[] content, boolean isPublic) throws Exception {

        String authToken = MDRSAuthPreferences.Instance.getAuthToken();

        // Checked before any network call, so a blank token fails at once.
        if(StringUtils.isBlank(authToken)){
            throw new Exception("user is not authenticated!");
        }

        PresignedUrlRequest presignedUrlRequest = new PresignedUrlRequest();
        presignedUrlRequest.set_public(isPublic);
        presignedUrlRequest.setBlobKey(blobKey);
        presignedUrlRequest.setContentType(contentType);
        presignedUrlRequest.setOperation(PresignedUrlRequest.OPERATION_PUT_OBJECT);
        presignedUrlRequest.setExpiresSeconds(mDefaultExpiresSeconds);

        Call<MDRSApiResponse<String>> presignedUrlCall = mMDRSCommonsApi.generatePresignedUrl(authToken, presignedUrlRequest);

        Response<MDRSApiResponse<String>> presignedUrlResponse = presignedUrlCall.execute();

        // A non-2xx reply throws, with the server's error body text as the message.
        if(!presignedUrlResponse.isSuccess()){
            String errorMessage = presignedUrlResponse.errorBody().string();
            throw new Exception(errorMessage);
        }

        MDRSApiResponse<String> presignedUrlApiResponse = presignedUrlResponse.body();

        String presignedUrl = presignedUrlApiResponse.getResult();

        // MediaType.parse gives null for a malformed type, in which case the PUT carries no
        // content type.
        RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), content);
        Request request = new Request.Builder()
                .url(presignedUrl)
                .put(requestBody)
                .build();

        okhttp3.Response uploadResponse = getHttpClient().newCall(request).execute();

        // A failed PUT throws with the response body text; on success the body is closed so the
        // connection can be reused.
        if (!uploadResponse.isSuccessful()) {
            String errorMessage = uploadResponse.body().string();
            throw new Exception(errorMessage);
        }
        uploadResponse.body().close();
    }

    public static void scheduleForUpload(final String blobKey, final String contentType, String content, final boolean isPublic){
        byte[] data = StringUtils.getUTF8Bytes(content);
        scheduleForUpload(blobKey, contentType, data, isPublic);
    }

    /**
     * Returns at once, and the caller never learns the outcome: it reaches only the log and, on an
     * exception, the task service. An OutOfMemoryError is only logged, with no retry.
     */
    public static void scheduleForUpload(final String blobKey, final String contentType, final byte[] content, final boolean isPublic){

        logger.d("uploading " + blobKey);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    upload(blobKey, contentType, content, isPublic);
                    logger.d("uploading " + blobKey + " completed");
                }
                catch (Exception exception){
                    logger.e(exception);
                    MDRSS3TaskService.scheduleForUpload(blobKey, contentType, content, isPublic, 1);
                }
                catch (OutOfMemoryError e){
                    logger.e(e);
                }
            }
        });

        t.start();
    }


    private static OkHttpClient getHttpClient(){

        // Built on the first call and reused for every upload; in debug builds it also logs full
        // request and response bodies.
        if(mHttpClient == null){
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

            if(AppDelegateBase.getInstance().isDebug()) {
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BODY);
                httpClientBuilder.addInterceptor(logging);
            }

            mHttpClient = httpClientBuilder.build();

        }

        return mHttpClient;

    }
}
