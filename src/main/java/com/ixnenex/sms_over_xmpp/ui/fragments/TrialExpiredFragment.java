/*
 * Shows the trial-expired screen, with a logo, an info text and two buttons. onViewCreated binds
 * the views and makes this fragment the click listener for both buttons. updateUI loads the
 * application's logo URL into the image view, so it depends on that binding having happened first.
 * Upgrade opens the billing fragment and records an analytics action, and the other button
 * finishes the hosting activity.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;

public class TrialExpiredFragment extends FragmentBase implements View.OnClickListener
{
    private static final String TAG = TrialExpiredFragment.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();

    /**
     * These are bound in onViewCreated and stay null until then.
     */
    private ImageView mLogoView;
    private TextView mTrialExpiredInfo;
    private Button mUpgradeButton;
    private Button mUpgradeLaterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.trial_expired_fragment, container, false);
    }

    /**
     * Buttons are looked up after the layout is inflated. Registering this fragment as their
     * listener sends both buttons' clicks to onClick.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mLogoView = (ImageView) findViewById(R.id.ivLogo);
        mTrialExpiredInfo = (TextView) findViewById(R.id.tvTrialExpiredInfo);
        mUpgradeButton = (Button) findViewById(R.id.btnUpgrade);
        mUpgradeLaterButton = (Button) findViewById(R.id.btnCancel);

        mUpgradeButton.setOnClickListener(this);
        mUpgradeLaterButton.setOnClickListener(this);
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // The logo comes from the application's logo URL each time updateUI runs.
        ImageHelper.displayImage(AppDelegate.getInstance().getMdrsApplication().getLogo_url(), mLogoView);
    }

    @Override
    public void onClick(View v)
    {
        // The two buttons are told apart by reference comparison against the stored fields, so the
        // clicked view must be one of these exact instances.
        if(v == mUpgradeButton)
        {
            // The billing screen is launched before the analytics action is recorded.
            FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, null);
            mAnalyticsProvider.recordAction("upgrade_clicked_from_trial_expired");
        }

        else if(v == mUpgradeLaterButton)
        {
            // "Later" finishes the whole hosting activity, not just this fragment.
            getActivity().finish();
        }
    }
}
