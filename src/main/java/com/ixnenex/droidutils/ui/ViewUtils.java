/*
 * Casts the result of a view lookup to whatever type the caller assigns.
 */
package com.ixnenex.droidutils.ui;

import android.view.View;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static <T> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
