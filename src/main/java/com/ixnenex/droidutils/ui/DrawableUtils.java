/*
 * Produces tinted drawables and treats an OutOfMemoryError while tinting as a logged, non-fatal
 * event, returning a usable drawable instead of crashing. Resources are loaded through the
 * application context, which is captured when the class loads.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.logging.Logger;

public final class DrawableUtils {
    private static final String TAG = DrawableUtils.class.getSimpleName();
    private static final Context mContext = AppDelegateBase.getInstance().getApplicationContext();
    private static final Logger logger = AppDelegateBase.getInstance().getLogger(TAG);

    private DrawableUtils() { }

    /**
     * Safe-wrapper for DrawableCompat.setTint that catches OutOfMemoryError.
     * @param drawable to set tint on
     * @param color value
     * @return the tinted drawable, or the input drawable on tinting failure.
     */
    public static Drawable setTint(Drawable drawable, int color) {
        try {
            // If wrap succeeds but setTint then fails, the wrapped, untinted drawable is returned.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, color);
        } catch (OutOfMemoryError oome) {
            logger.e(oome);
        }
        return drawable;
    }

    public static Drawable getTintedDrawable(int resourceId, int tintColor) {
        Drawable drawable;
        try {
            // mutate gives this drawable its own state, so the tint does not change other
            // drawables loaded from the same resource.
            drawable = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, resourceId)).mutate();
            DrawableCompat.setTint(drawable, tintColor);
        } catch (OutOfMemoryError oome) {
            logger.e(oome);
            // A transparent drawable stands in after a failure, so the caller still gets something
            // to draw.
            drawable = new ColorDrawable(Color.TRANSPARENT);
        }
        return drawable;
    }

    public static Drawable getTintedDrawable(int resourceId, String tintColorCode) {
        // parseColor accepts forms such as "#FF0000" and throws IllegalArgumentException on a
        // string it cannot parse.
        int color = Color.parseColor(tintColorCode);
        return getTintedDrawable(resourceId, color);
    }

}
