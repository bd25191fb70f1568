/*
 * Text view whose constructors each apply the server-configured text color from the app delegate's
 * application model, keeping the default color when no colors are configured.
 */
package com.ixnenex.droidutils.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;

public class MDRSTextView extends TextView {

    /**
     * Field initializers run after super() and before setup(), so the delegate must already hold
     * the application model when any of these views is inflated.
     */
    private MDRSApplication mMDRSApplication = AppDelegateBase.getInstance().getMdrsApplication();

    public MDRSTextView(Context context) {
        super(context);
        setup();
    }

    public MDRSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public MDRSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        if (mMDRSApplication.getApplicationColors() != null) {
            int textColor = Color.parseColor(mMDRSApplication.getApplicationColors().getTextColor());
            setTextColor(textColor);
        }
    }

}
