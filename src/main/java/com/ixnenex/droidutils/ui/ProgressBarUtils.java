/*
 * Replaces a progress bar's indeterminate drawable with a red, four-section animated line that
 * decelerates and starts and stops progressively.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable;

public final class ProgressBarUtils {

    public static void makeSmootProgressBar(Context context, ProgressBar progressBar){
        // A new drawable is built per call, so each bar animates on its own; the stop speed of 3.4
        // is faster than the start speed of 2.
        progressBar.setIndeterminateDrawable(new SmoothProgressDrawable.Builder(context)
                .color(Color.RED)
                .interpolator(new DecelerateInterpolator())
                .sectionsCount(4)
                .separatorLength(8)
                .strokeWidth(8f)
                .speed(2f)
                .progressiveStartSpeed(2)
                .progressiveStopSpeed(3.4f)
                .reversed(false)
                .mirrorMode(false)
                .progressiveStart(true)
                .build());
    }
}
