/*
 * EditText that applies the app's configured text color to both its typed text and its background,
 * such as the underline. When no colors are configured, it keeps the platform style.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSEditText extends EditText {

    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    public MDRSEditText(Context context) {
        super(context);
        setup();
    }

    public MDRSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MDRSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (mMDRSApplication.getApplicationColors() != null) {
            int textColor = Color.parseColor(mMDRSApplication.getApplicationColors().getTextColor());
            // SRC_ATOP draws the color only over the background's visible pixels, so the shape
            // stays and only its color changes.
            getBackground().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            setTextColor(textColor);
        }
    }
}
