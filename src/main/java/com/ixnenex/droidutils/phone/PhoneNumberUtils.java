package com.ixnenex.droidutils.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;

import java.util.Locale;

/**
 * Brings phone numbers to the one form that the app compares, stores and syncs, so the same
 * number read from an SMS, an MMS address, a contact or typed by the user matches.
 */
public final class PhoneNumberUtils {
    private static final String TAG = PhoneNumberUtils.class.getSimpleName();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private PhoneNumberUtils() {
    }

    /**
     * A number valid for the phone's country comes back in E.164 form, e.g. "(310) 123-4567" on a
     * US phone and "+1 310-123-4567" both give "+13101234567". Other numbers, such as short codes,
     * keep only their digits and a leading '+'. Addresses that are not phone numbers (alphanumeric
     * senders, e-mail addresses) are only trimmed, and null or "" is returned as is.
     */
    public static String normalizeNumber(String number) {
        if (StringUtils.isBlank(number)) {
            return number;
        }
        number = number.trim();
        if (number.contains("@") || !StringUtils.containsNumbers(number) || number.matches(".*\\p{L}.*")) {
            return number;
        }

        String digits = StringUtils.numbersOnly(number);
        if (StringUtils.isBlank(digits)) {
            return number;
        }
        if (number.startsWith("+")) {
            digits = "+" + digits;
        }

        String e164 = android.telephony.PhoneNumberUtils.formatNumberToE164(digits, getCountryIso());
        return StringUtils.isBlank(e164) ? digits : e164;
    }

    /**
     * The line 1 number the SIM reports, unnormalized. Null when the phone doesn't know it or the
     * app may not read it.
     */
    public static String getCurrentPhoneNumber() {
        try {
            return getTelephonyManager().getLine1Number();
        } catch (SecurityException e) {
            logger.e(e);
            return null;
        }
    }

    /**
     * The SIM's country, else the network's, else the device locale's, upper-cased (e.g. "US").
     */
    private static String getCountryIso() {
        TelephonyManager telephonyManager = getTelephonyManager();
        String countryIso = telephonyManager.getSimCountryIso();
        if (StringUtils.isBlank(countryIso)) {
            countryIso = telephonyManager.getNetworkCountryIso();
        }
        if (StringUtils.isBlank(countryIso)) {
            countryIso = Locale.getDefault().getCountry();
        }
        return countryIso.toUpperCase(Locale.US);
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) AppDelegateBase.getInstance().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }
}
