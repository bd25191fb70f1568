/*
 * Wraps one shared Gson instance so JSON parsing and serialization never throw an exception: every
 * failure is logged and becomes a null result, which callers cannot tell apart from JSON whose
 * value is null.
 */
package com.ixnenex.droidutils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.ixnenex.droidutils.logging.Logger;

import java.lang.reflect.Type;

public class GsonUtils {

    private static final Logger logger = AppDelegateBase.getInstance()
            .getLogger(GsonUtils.class.getSimpleName());

    /**
     * Gson instances are thread-safe, so one static instance serves all callers.
     */
    private final static Gson gson = new Gson();

    public static <T> T from(String json, Class<T> classOfT) {
        T t;
        try {
            t = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            logger.e(e);
            t = null;
        }
        return t;
    }

    /**
     * Type overload for generic targets such as a TypeToken's type, where a Class cannot carry
     * type arguments; the result is an unchecked cast to T.
     */
    public static <T> T from(String json, Type typeOfT) {
        T t;
        try {
            t = gson.fromJson(json, typeOfT);
        } catch (Exception e) {
            logger.e(e);
            t = null;
        }
        return t;
    }

    public static String to(Object object) {
        String json;
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            logger.e(e);
            json = null;
        }
        return json;
    }

    public static JsonElement toJsonTree(Object src) {
        JsonElement jsonElement;
        try {
            jsonElement = gson.toJsonTree(src);
        } catch (Exception e) {
            logger.e(e);
            jsonElement = null;
        }
        return jsonElement;
    }
}
