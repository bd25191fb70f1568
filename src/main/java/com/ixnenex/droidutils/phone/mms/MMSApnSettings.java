/*
 * Persists MMS APN settings (MMSC, proxy, proxy port and phone number) in a private
 * SharedPreferences file named after the class. A single shared Instance opens the preferences
 * when the class first loads, so AppDelegateBase.getInstance() must be ready by then. Each setter
 * commits at once; when nothing is stored, the getters return null, or 0 for the port.
 */
package com.ixnenex.droidutils.phone.mms;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;

final public class MMSApnSettings {
    private static final String TAG = MMSApnSettings.class.getSimpleName();
    public static final MMSApnSettings Instance = new MMSApnSettings();

    private final static String KEY_APN_MMSC = "apn_mmsc";
    private final static String KEY_APN_PROXY = "apn_proxy";
    private final static String KEY_APN_PROXY_PORT = "apn_proxy_port";
    private final static String KEY_PHONE_NUMBER = "apn_phone_number";

    private SharedPreferences mPreferences;

    private MMSApnSettings() {
        mPreferences = AppDelegateBase.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    public void clear(){
        // Removes every stored value, so each getter falls back to its default.
        mPreferences.edit().clear().commit();
    }

    public boolean isEmpty(){
        // Only the MMSC decides emptiness; a stored proxy or phone number on its own still counts
        // as empty.
        return StringUtils.isBlank(getMMSC());
    }

    public String getMMSC() {
        return mPreferences.getString(KEY_APN_MMSC, null);
    }

    public void setMMSC(String mmsc) {
        mPreferences.edit().putString(KEY_APN_MMSC, mmsc).commit();
    }

    public String getProxy() {
        return mPreferences.getString(KEY_APN_PROXY, null);
    }

    public void setProxy(String proxy) {
        mPreferences.edit().putString(KEY_APN_PROXY, proxy).commit();
    }

    public int getProxyPort() {
        return mPreferences.getInt(KEY_APN_PROXY_PORT, 0);
    }

    public void setProxyPort(int proxyPort) {
        mPreferences.edit().putInt(KEY_APN_PROXY_PORT, proxyPort).commit();
    }

    public String getPhoneNumber(){
        return mPreferences.getString(KEY_PHONE_NUMBER, null);
    }

    public void setPhoneNumber(String phoneNumber){
        mPreferences.edit().putString(KEY_PHONE_NUMBER, phoneNumber).commit();
    }
}
