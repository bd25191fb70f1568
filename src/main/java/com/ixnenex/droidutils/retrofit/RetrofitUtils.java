/*
 * Turns a Retrofit Response into error text: the error body when present, otherwise the HTTP
 * status message.
 */
package com.ixnenex.droidutils.retrofit;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

import java.io.IOException;

import retrofit2.Response;

public final class RetrofitUtils {
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(RetrofitUtils.class.getSimpleName());

    private RetrofitUtils(){};

    public static final String getRetrofitError(Response response) {
        String s;
        // A null response yields the fixed text "EMPTY RESPONSE".
        if(response == null){
            s = "EMPTY RESPONSE";
        }else{
            if(response.errorBody() != null) {
                try {
                    return response.errorBody().string();
                } catch (IOException e) {
                    // If reading the error body fails, the exception is logged and the status
                    // message is used instead.
                    logger.e(e);
                }
            }

            s = response.message();
        }

        return s;
    }
}
