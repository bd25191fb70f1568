package com.ixnenex.droidutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class AccountUtils {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private AccountUtils() {
    }

    /**
     * The distinct e-mail addresses among the device's account names, in account order. The list
     * is a new, modifiable one on every call, and empty when there are none.
     */
    public static List<String> getEmailAddresses() {
        Set<String> emailAddresses = new LinkedHashSet<>();
        for (Account account : getAccounts()) {
            if (isEmailAddress(account.name)) {
                emailAddresses.add(account.name);
            }
        }

        return new ArrayList<>(emailAddresses);
    }

    /**
     * The Google account's address when there is one, else the first e-mail address, else null.
     */
    public static String getDefaultEmailAddress() {
        for (Account account : getAccounts()) {
            if (GOOGLE_ACCOUNT_TYPE.equals(account.type) && isEmailAddress(account.name)) {
                return account.name;
            }
        }

        List<String> emailAddresses = getEmailAddresses();
        return emailAddresses.isEmpty() ? null : emailAddresses.get(0);
    }

    private static Account[] getAccounts() {
        return AccountManager.get(AppDelegateBase.getInstance().getApplicationContext()).getAccounts();
    }

    private static boolean isEmailAddress(String value) {
        return !StringUtils.isBlank(value) && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
