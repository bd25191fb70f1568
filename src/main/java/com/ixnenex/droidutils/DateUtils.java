/*
 * Shifts millisecond timestamps by whole 24-hour days.
 */
package com.ixnenex.droidutils;

public class DateUtils {

    private DateUtils() { }

    public static long addDays(long date, int days) {
        // The 24L keeps the product long: 30 days gives 2,592,000,000, beyond int range.
        return date + days * 24L * 60 * 60 * 1000;
    }

    public static long subtractDays(long date, int days) {
        return date - days * 24L * 60 * 60 * 1000;
    }
}
