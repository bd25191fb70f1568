package com.ixnenex.droidutils;

import android.util.TypedValue;

public final class DimensionUtils {

    private DimensionUtils() {}

    /**
     * Converts dp to pixels with the app's display metrics; the cast truncates, so 10 dp at
     * density 1.33 gives 13.
     */
    public static int getPixel(int size) {
        return (int)TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, AppDelegateBase.getInstance().getApplicationContext().getResources().getDisplayMetrics());
    }
}
