/*
 * Three-way comparison of two longs returning -1, 0 or 1, without the overflow that subtracting
 * them could cause.
 */
package com.ixnenex.droidutils;

public class LongUtils {

    // disable class instantiation
    private LongUtils() {
    }

    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

}
