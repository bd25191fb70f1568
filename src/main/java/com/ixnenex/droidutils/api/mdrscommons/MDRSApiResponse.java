/*
 * Generic envelope for a service reply: a result type string, a typed result, and raw error JSON
 * read from the key "error". isSuccess and getDisplayError both compare resultType, ignoring case,
 * against the RESULT_TYPE constants. getDisplayError then parses the error JSON in a way that
 * depends on the type to build a message for the user.
 */
package com.ixnenex.droidutils.api.mdrscommons;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.logging.Logger;

public class MDRSApiResponse<T> {

    public static final String RESULT_TYPE_SUCCESS = "success";
    public static final String RESULT_TYPE_VALIDATION_ERROR = "validation_error";
    public static final String RESULT_TYPE_ERROR = "error";
    public static final String RESULT_TYPE_AUTH_ERROR = "auth_error";
    public static final String RESULT_TYPE_TOKEN_EXPIRED_ERROR = "token_expired_error";

    private static final String TAG = MDRSApiResponse.class.getSimpleName();
    /**
     * Fetched when the class loads, so the AppDelegateBase instance must exist before this class
     * is first used.
     */
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private String resultType;
    private T result;
    @SerializedName("error")
    private JsonElement errorJson;

    public String getResultType() {
        return resultType;
    }

    public T getResult() {
        return result;
    }

    /**
     * Requires resultType to be present; there is no null check before the comparison.
     */
    public boolean isSuccess() {
        return resultType.equalsIgnoreCase(RESULT_TYPE_SUCCESS);
    }

    public String getDisplayError() {
        String errorMesage = "Unknown error.";
        // Any exception is caught and logged, and the default text is returned. This covers a null
        // resultType or errorJson and a missing displayMessage.
        try {
            if (resultType.equalsIgnoreCase(RESULT_TYPE_VALIDATION_ERROR))
            {
                // Validation errors carry a list of messages, joined one per line.
                ValidationErrors vErrors = GsonUtils.from(errorJson.toString(), ValidationErrors.class);
                StringBuilder sb = new StringBuilder();
                for (ValidationErrors.Error verror: vErrors.getErrors())
                {
                    sb.append(verror.getDisplayMessage());
                    sb.append("\n");
                }

                errorMesage = sb.toString();
                // Removes the single newline left after the last message, so messages "A" and "B"
                // give "A\nB"; an empty error list gives an empty string.
                if (errorMesage.endsWith("\n"))
                {
                    errorMesage = errorMesage.substring(0, errorMesage.length() - 1);
                }
            }
            else if (resultType.equalsIgnoreCase(RESULT_TYPE_ERROR) ||
                    resultType.equalsIgnoreCase(RESULT_TYPE_AUTH_ERROR))
            {
                errorMesage = errorJson.getAsJsonObject().get("displayMessage").getAsString();
            }
            else if (resultType.equalsIgnoreCase(RESULT_TYPE_TOKEN_EXPIRED_ERROR))
            {
                errorMesage = errorJson.getAsJsonObject().get("displayMessage").getAsString();
            }
            else{
                errorMesage = "Unsupported result type.";
            }
        }catch (Exception ex){
            logger.e(ex);
        }

        return errorMesage;
    }
}
