/*
 * Keeps the signed-in user's name, email, auth token, token expiry and refresh token in one
 * private SharedPreferences file behind the single shared Instance. That instance is built when
 * the class loads, so AppDelegateBase.getInstance() must already return the application by then.
 * Every setter commits synchronously, and isAuthenticated looks only at the stored user name.
 */
package com.ixnenex.droidutils.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;

public final class MDRSAuthPreferences {

    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_AUTH_TOKEN_EXPIRE = "auth_token_expire";

    public static final MDRSAuthPreferences Instance = new MDRSAuthPreferences();

    private static final String KEY_PREF_NAME = MDRSAuthPreferences.class.getSimpleName();

    private MDRSAuthPreferences(){
        sharedPreferences = AppDelegateBase.getInstance().getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences sharedPreferences;

    /**
     * Lowercases on read, not on write, so the stored text keeps its case: a stored "Alice" comes
     * back as "alice". A missing key gives null, which the blank check passes through untouched.
     */
    public String getUserName(){

        String userName = sharedPreferences.getString(KEY_USERNAME, null);
        if(!StringUtils.isBlank(userName)){
            userName = userName.toLowerCase();
        }

        return userName;
    }

    public void setUserName(String value){
        // commit() writes synchronously, so the value is on disk when this returns; the other
        // setters do the same.
        sharedPreferences.edit().putString(KEY_USERNAME, value).commit();
    }

    public String getEmail(){

        String email = sharedPreferences.getString(KEY_EMAIL, null);
        if(!StringUtils.isBlank(email)){
            email = email.toLowerCase();
        }

        return email;
    }

    public void setEmail(String value){
        sharedPreferences.edit().putString(KEY_EMAIL, value).commit();
    }

    public String getAuthToken(){
        return sharedPreferences.getString(KEY_AUTH_TOKEN, null);
    }

    public void setAuthToken(String value){
        sharedPreferences.edit().putString(KEY_AUTH_TOKEN, value).commit();
    }

    /**
     * Returns 0 when no expiry was ever stored.
     */
    public long getAuthTokenExpire(){
        return sharedPreferences.getLong(KEY_AUTH_TOKEN_EXPIRE, 0);
    }

    public void setAuthTokenExpire(long value){
        sharedPreferences.edit().putLong(KEY_AUTH_TOKEN_EXPIRE, value).commit();
    }

    public String getRefreshToken(){
        return sharedPreferences.getString(KEY_REFRESH_TOKEN, null);
    }

    public void setRefreshToken(String value){
        sharedPreferences.edit().putString(KEY_REFRESH_TOKEN, value).commit();
    }

    /**
     * Removes every key in this file, so isAuthenticated turns false afterwards.
     */
    public void clear(){
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Signed in means only a non-blank stored user name; a blank or expired token does not change
     * the answer.
     */
    public boolean isAuthenticated(){
        return !StringUtils.isBlank(getUserName());
    }

}
