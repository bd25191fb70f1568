package com.ixnenex.droidutils;

public class IntegerUtils {

    // disable class instantiation
    private IntegerUtils() {
    }

    /**
     * Same contract as Integer.compare, returning only -1, 0 or 1.
     */
    public static int compare(int x, int y) {
        return LongUtils.compare(x, y);
    }

}
