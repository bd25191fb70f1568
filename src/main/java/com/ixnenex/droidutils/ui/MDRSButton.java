/*
 * Button that, when the app has colors configured, fills its background with the primary color and
 * sets its text to the secondary color at size 12. Without configured colors it keeps the default
 * look. Each constructor calls setup after the field holding the app settings has been set.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSButton extends Button {

    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    public MDRSButton(Context context) {
        super(context);
        setup();
    }

    public MDRSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MDRSButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        if (mMDRSApplication.getApplicationColors() != null) {
            int primaryColor = Color.parseColor(mMDRSApplication.getApplicationColors().getPrimaryColor());
            int textColor = Color.parseColor(mMDRSApplication.getApplicationColors().getSecondaryColor());
            // setBackground exists only from API 16 (Jelly Bean), so older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(new ColorDrawable(primaryColor));
            } else {
                setBackground(new ColorDrawable(primaryColor));
            }
            setTextColor(textColor);
            // setTextSize(float) treats 12 as scaled pixels.
            setTextSize(12);
        }
    }
}
