/*
 * Android fragment that shows account status, the signed-in username, setup-instruction and
 * settings buttons, an optional upgrade offer and an optional recommended-apps link. onCreate
 * reads launch flags, onViewCreated binds views and routes every click to onClick, and updateUI
 * fills text and starts two worker threads. One thread waits for XMPP user info to switch between
 * the waiting and set-up panels. The other fetches the self user from the commons API to check
 * push registration and payments. Results return to the UI thread through runOnUiThread only while
 * the fragment still has an activity, and the upgrade layout's tag carries upgrade SKUs from the
 * payment handler to the click handler.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.SystemUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.BillingSku;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.Payment;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMLocalPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.DrawableUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.droidutils.ui.fragments.DozeModeWhitelistRequestFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSCommonsApiBillingFragment;
import com.ixnenex.droidutils.ui.fragments.MDRSRecommendedAppsFragment;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.UserInfoListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;
import com.ixnenex.sms_over_xmpp.ui.SetupInstructionsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Account Fragment - shows application menu options and account details
 */
public class AccountFragment extends FragmentBase implements
        View.OnClickListener,
        UserInfoListener{

    /**
     * The same two keys are used to read the launch arguments in onCreate and to write the flags
     * in onSaveInstanceState.
     */
    public static final String EXTRA_START_SETUP_INSTRUCTIONS = "start_setup_instructions";
    public static final String EXTRA_SETUP_INSTRUCTIONS_STARTED = "setup_instructions_started";
    /**
     * Resolved once per fragment instance, when the object is constructed, from the AppDelegate
     * singleton.
     */
    private MDRSApplication mMdrsApplication = AppDelegate.getInstance().getMdrsApplication();
    private static final String TAG = AccountFragment.class.getSimpleName();
    /**
     * These static fields are filled when the class loads, so AppDelegate.getInstance() must
     * already return a ready delegate before this class is first touched.
     */
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();
    private static final MDRSCommonsApi mCommonsApi = AppDelegate.getInstance().getMdrsCommonsApi();

    private View mAccountStatusSetup;
    private View mAccountStatusWaiting;
    private ImageView mAccountSetupImage;
    private Button mSetupInstructionsButton;
    private Button mSettingsButton;
    private View mUpgradeToProLayout;
    private TextView mUpgradeToProText;
    private TextView mUpgradeToProDescription;
    private View mPaymentActivityIndicatorLayout;
    private View mPaymentErrorStatusLayout;
    private TextView mRecommendedAppsText;
    private TextView mFollowSetupInstructions;
    private TextView mSetupInstructionsComplete;
    private TextView mUsername;

    /**
     * Token returned by the repository on registration; onStop passes it back to remove exactly
     * this listener.
     */
    private String mUserInfoListenerToken;
    /**
     * Set true once the setup instructions have been launched, so onResume does not launch them
     * again.
     */
    private boolean mSetupInstructionsStarted;
    /**
     * Requests that the setup instructions open automatically on resume.
     */
    private boolean mStartSetupInstructions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags default to false when the argument is absent.
        mStartSetupInstructions = getArgument(EXTRA_START_SETUP_INSTRUCTIONS, false);
        mSetupInstructionsStarted = getArgument(EXTRA_SETUP_INSTRUCTIONS_STARTED, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        return inflater.inflate(R.layout.account_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFollowSetupInstructions = (TextView) findViewById(R.id.follow_setup_instructions);
        mSetupInstructionsComplete = (TextView)findViewById(R.id.setup_instructions_complete);
        mUsername = (TextView)findViewById(R.id.usernameText);
        mAccountStatusWaiting = findViewById(R.id.account_status_waiting);
        mAccountStatusSetup = findViewById(R.id.account_status_setup);
        mSetupInstructionsButton = (Button) findViewById(R.id.setup_instructions_button);
        mSettingsButton = (Button) findViewById(R.id.settings_button);
        mUpgradeToProText = (TextView) findViewById(R.id.upgrade_to_pro_text);
        mUpgradeToProDescription = (TextView) findViewById(R.id.upgrade_to_pro_description);
        mUpgradeToProLayout = findViewById(R.id.upgrade_to_pro_layout);
        mAccountSetupImage = (ImageView)findViewById(R.id.account_setup_image);
        mPaymentErrorStatusLayout = findViewById(R.id.paymentErrorStatusLayout);
        mPaymentActivityIndicatorLayout = findViewById(R.id.paymentActivityIndicatorLayout);
        mRecommendedAppsText = (TextView)findViewById(R.id.recommendedApps);

        // All five clickable views share this fragment as listener; onClick tells them apart by
        // reference.
        mSetupInstructionsButton.setOnClickListener(this);
        mSettingsButton.setOnClickListener(this);
        mUpgradeToProText.setOnClickListener(this);
        mUpgradeToProLayout.setOnClickListener(this);
        mRecommendedAppsText.setOnClickListener(this);

    }

    @Override
    protected String getTitle() {
        return mMdrsApplication.getDisplayName();
    }



    @Override
    protected void updateUI() {
        super.updateUI();

        setUpgradeToProVisibility();

        // The thumb image is tinted with the application's primary color from its configuration.
        Drawable accountSetupDrawable = DrawableUtils.getTintedDrawable(R.drawable.thumb, mMdrsApplication.getApplicationColors().getPrimaryColor());
        mAccountSetupImage.setImageDrawable(accountSetupDrawable);
        // If the metadata key is missing, the cast value is null and String.format below prints
        // the word "null" in its place.
        String clientAppName = (String)mMdrsApplication.getValueFromMetadata("client_app_name");

        updateRecommendedAppsUI();

        mFollowSetupInstructions.setText(String.format("You will now need to follow setup instructions to add your account on to %s.", clientAppName));
        mSetupInstructionsComplete.setText(String.format("Congratulations! You have successfully completed setting up your account. " +
                "Your Android text messages will now automatically sync with %s.", clientAppName));

        // The build flag picks the source: with is_client_xmpp the XMPP username with domain is
        // shown, otherwise the name stored in the auth preferences.
        String username = (BuildConfig.is_client_xmpp)? UserProvider.getUsernameWithDomain(): MDRSAuthPreferences.Instance.getUserName();
        mUsername.setText(username);
        // This underlined HTML text is later overwritten by onPaymentsRetrieved when the offer is
        // shown.
        mUpgradeToProDescription.setText(Html.fromHtml("PRO users can send & receive <u>UNLIMITED</u> text messages."));

        updateLoginStatus();
    }

    /**
     * Prefers the HTML title over the plain one. For example, a blank HTML title plus a plain
     * title "More apps" shows "More apps", and if both are blank the link is hidden.
     */
    private void updateRecommendedAppsUI(){
        String htmlTitle = (String) mMdrsApplication.getValueFromMetadata("recommended_apps_title_html");
        String title = (String) mMdrsApplication.getValueFromMetadata("recommended_apps_title");

        if(!StringUtils.isBlank(htmlTitle)){
            mRecommendedAppsText.setText(Html.fromHtml(htmlTitle));
            mRecommendedAppsText.setVisibility(View.VISIBLE);
        } else if(!StringUtils.isBlank(title)){
            mRecommendedAppsText.setText(title);
            mRecommendedAppsText.setVisibility(View.VISIBLE);
        } else {
            mRecommendedAppsText.setVisibility(View.GONE);
        }
    }

    private void updateLoginStatus(){
        // Resets to the waiting panel before the fetch, so a stale set-up state is not shown while
        // the check runs.
        mAccountStatusSetup.setVisibility(View.GONE);
        mAccountStatusWaiting.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks until the repository's future completes, which is why this runs
                    // on its own thread rather than the UI thread.
                    final XmppUserInfo userInfo = XmppUserInfoRepository.Instance.getUserInfo().get();
                    final Activity activity = getActivity();
                    // The fragment may have been detached while waiting; with no activity the
                    // result is dropped and the panels stay as they are.
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Non-null user info is treated as a completed login and shows the
                                // set-up panel. Otherwise the waiting panel stays visible.
                                if (userInfo != null) {
                                    mAccountStatusSetup.setVisibility(View.VISIBLE);
                                    mAccountStatusWaiting.setVisibility(View.GONE);

                                    // Once logged in, if the app is not exempt from Doze, the
                                    // whitelist request screen is opened.
                                    if (!SystemUtils.isWhitelistedFromDoze()) {
                                        FragmentContainerActivity.startWithFragment(getActivity(), DozeModeWhitelistRequestFragment.class, false, null);
                                    }
                                } else {
                                    mAccountStatusSetup.setVisibility(View.GONE);
                                    mAccountStatusWaiting.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } catch (Exception ex){
                    // Any failure, including an interrupted or failed future, is only logged,
                    // leaving the waiting panel visible.
                    logger.e(ex);
                }
            }
        }).start();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so onNewUserInfo only fires while the
        // fragment is started.
        mUserInfoListenerToken = XmppUserInfoRepository.Instance.registerUserInfoListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        XmppUserInfoRepository.Instance.unregisterUserInfoListener(mUserInfoListenerToken);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs at most once. The flag is set before launching and is saved in onSaveInstanceState.
        if(mStartSetupInstructions && !mSetupInstructionsStarted) {
            mSetupInstructionsStarted = true;
            startSetupInstructions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_SETUP_INSTRUCTIONS_STARTED, mSetupInstructionsStarted);
        outState.putBoolean(EXTRA_START_SETUP_INSTRUCTIONS, mStartSetupInstructions);
    }

    /*********** Upgrade to Pro ********************/

    private void setUpgradeToProVisibility(){
        // Every refresh starts hidden with a null tag. A null tag later means the billing screen
        // opens without promo SKUs.
        mUpgradeToProLayout.setTag(null);
        mUpgradeToProLayout.setVisibility(View.GONE);
        mPaymentErrorStatusLayout.setVisibility(View.GONE);
        mPaymentActivityIndicatorLayout.setVisibility(View.GONE);

        // Amazon Appstore builds skip the server call entirely, so no payment layout is shown and
        // the push-registration check never runs.
        if(BuildConfig.amazon_appstore){
            return;
        }

        mPaymentActivityIndicatorLayout.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute() is synchronous on this worker thread. The single response feeds
                    // both the push-registration check and the payment display.
                    Response<MDRSApiResponse<User>> response = mCommonsApi.getSelfUser(MDRSAuthPreferences.Instance.getAuthToken()).execute();
                    // onUserRetrieved runs on this worker thread and posts its own UI work.
                    onUserRetrieved(response);
                    onPaymentsRetrieved(response, null);
                } catch (IOException ex){
                    // Only an IOException reaches this branch; a null response with the exception
                    // makes the payment handler show the error layout.
                    onPaymentsRetrieved(null, ex);
                }
            }
        }).start();
    }

    private void onUserRetrieved(Response<MDRSApiResponse<User>> response){
        // Unsuccessful responses are ignored here; onPaymentsRetrieved shows the error state for
        // them.
        if(response.isSuccess()){
            User user = response.body().getResult();
            String currentGCMToken = GCMLocalPreferences.getInstance().getGCMRegistrationToken();
            // If the server holds no google_cloud_messaging registration for this device's current
            // token, the error is logged and a dialog is shown. Pressing OK in that dialog starts
            // the repair.
            if(!user.hasPushRegistration("google_cloud_messaging", currentGCMToken) ){
                final Activity activity = getActivity();
                if(activity != null) {
                    String exceptionMessage = String.format("user_push_registration_null. user: %s", UserProvider.getUsernameWithDomain());
                    logger.e(new Exception(exceptionMessage));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = "Something is wrong with your account settings.\n\n" +
                                    "This might have happened if you recently upgraded your phone or signed in to multiple devices using the same account.\n\n" +
                                    "You can use your account only on 1 device.\n\n Click OK to fix the issue.";
                            DialogUtils.showErrorOnUIThread(activity, message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fixPushRegistration();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Repairs the push registration in two steps on a worker thread. It first deletes all
     * google_cloud_messaging registrations on the server, then re-reports this device's token
     * through GCMUtils.report2Server and waits on its future. Each step's failure shows the same
     * error and stops.
     */
    private void fixPushRegistration(){
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Fixing your account settings...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Call<MDRSApiResponse<List<PushRegistration>>> pushRegistrationsCall = mCommonsApi.deletePushRegistrationsByProvider(
                            MDRSAuthPreferences.Instance.getAuthToken(),
                            "google_cloud_messaging"
                    );
                    Response<MDRSApiResponse<List<PushRegistration>>> pushRegistrationsResponse = pushRegistrationsCall.execute();
                    if(!pushRegistrationsResponse.isSuccess()){
                        // The error body is read only to log it; the user sees a generic message.
                        logger.e(new Exception(pushRegistrationsResponse.errorBody().string()));
                        DialogUtils.showErrorOnUIThread(getActivity(), "We were unable to fix your account settings.");
                        return;
                    }

                    // Runs only after the delete succeeded, so the server ends up with this
                    // device's registration alone.
                    Response<MDRSApiResponse<List<PushRegistration>>> reportResponse = GCMUtils.report2Server().get();
                    if(!reportResponse.isSuccess()){
                        logger.e(new Exception(reportResponse.errorBody().string()));
                        DialogUtils.showErrorOnUIThread(getActivity(), "We were unable to fix your account settings.");
                        return;
                    }

                    DialogUtils.showInfoMessageOnUIThread(getActivity(), "Your account settings has been fixed. Please sign out and sign back on your computer now.");

                } catch (Exception ex){
                    logger.e(ex);
                    DialogUtils.showErrorOnUIThread(getActivity(), "We were unable to fix your account settings.");
                } finally{
                    // The finally block dismisses the progress dialog on every path, including the
                    // early returns and the exception path.
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }

    /**
     * Exactly one of the two arguments is non-null. Checking requestException first keeps
     * isSuccess from being called on a null response.
     */
    private void onPaymentsRetrieved(final Response<MDRSApiResponse<User>> response, final Exception requestException){
        final Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is hidden in every outcome before either the error state or the
                    // offer is shown.
                    mPaymentActivityIndicatorLayout.setVisibility(View.GONE);
                    if (requestException != null || !response.isSuccess()) {
                        mPaymentErrorStatusLayout.setVisibility(View.VISIBLE);
                    } else {
                        List<Payment> payments = response.body().getResult().getPayments();
                        // With zero payments the generic PRO offer is shown. The tag stays null,
                        // so the billing screen opens with its default options.
                        if(payments.size() == 0){
                            mUpgradeToProText.setText("Upgrade to PRO Version");
                            mUpgradeToProDescription.setText("PRO users can send & receive UNLIMITED text messages.");
                            mUpgradeToProLayout.setVisibility(View.VISIBLE);
                        } else if(payments.size() == 1){
                            Payment payment = payments.get(0);
                            String billingSku = payment.getBillingSku();
                            BillingSku appBillingSku = mMdrsApplication.getBillingSku(billingSku);
                            if(appBillingSku != null
                                    && !StringUtils.isBlank(appBillingSku.getUpgradeSkuMessage())
                                    && appBillingSku.getUpgradeSkus() != null
                                    && appBillingSku.getUpgradeSkus().size() > 0)
                            {
                                mUpgradeToProText.setText(appBillingSku.getUpgradeSkuMessage());
                                mUpgradeToProDescription.setText("");
                                mUpgradeToProLayout.setVisibility(View.VISIBLE);
                                // For example, a payment for SKU "basic" whose configuration lists
                                // upgrade SKUs ["pro"] shows its upgrade message and stores
                                // ["pro"] in the tag for onClick.
                                mUpgradeToProLayout.setTag(appBillingSku.getUpgradeSkus());
                            }
                        }
                    }
                }
            });
        }
    }

    /*********** Click listeners ********************/

    private void startSetupInstructions(){
        // The picker screen is used only when the newer URL map has more than one key. With a null
        // map or one key, the flat URL list opens directly in SetupInstructionsActivity.
        if(mMdrsApplication.getSetup_instructions_urls_new() != null
                && mMdrsApplication.getSetup_instructions_urls_new().keySet().size() > 1)
        {
            FragmentContainerActivity.startWithFragment(getActivity(), SetupInstructionPickerFragment.class, true, null);
        } else {
            ArrayList<String> setupInstructionUrls = new ArrayList();
            setupInstructionUrls.addAll(mMdrsApplication.getSetup_instructions_urls());
            Intent setupInstructionsIntent = new Intent(getActivity(), SetupInstructionsActivity.class);
            // The extras tell SetupInstructionsActivity to return to the previous activity when
            // done, and which URLs to show.
            setupInstructionsIntent.putExtra("return_prev_activity_on_done", true);
            setupInstructionsIntent.putExtra("urls", setupInstructionUrls);
            startActivity(setupInstructionsIntent);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == mSetupInstructionsButton){
            startSetupInstructions();
        } else if(v == mSettingsButton){
            FragmentContainerActivity.startWithFragment(getActivity(), SettingsFragment.class, true, null);
        } else if(v == mUpgradeToProText || v == mUpgradeToProLayout){
            Bundle fragmentOptions = null;
            // The tag is non-null only when onPaymentsRetrieved stored upgrade SKUs. Each SKU is
            // resolved back to a BillingSku and unknown ones are dropped, so the array may be
            // empty.
            if(mUpgradeToProLayout.getTag() != null){
                fragmentOptions = new Bundle();
                List<String> skus = (List<String>)mUpgradeToProLayout.getTag();
                List<BillingSku> billingSkus = new ArrayList<>();
                for(String sku: skus){
                    BillingSku billingSku = mMdrsApplication.getBillingSku(sku);
                    if(billingSku != null){
                        billingSkus.add(billingSku);
                    }
                }
                fragmentOptions.putParcelableArray("promo_billing_sku_array", billingSkus.toArray(new BillingSku[0]));
            }
            FragmentContainerActivity.startWithFragment(getActivity(), MDRSCommonsApiBillingFragment.class, true, fragmentOptions);
        } else if(v == mRecommendedAppsText){
            FragmentContainerActivity.startWithFragment(getActivity(), MDRSRecommendedAppsFragment.class, true, null);
        }
    }

    /****************** User Info Listener ************************/

    @Override
    public void onNewUserInfo(XmppUserInfo userInfo) {
        // Each new user info re-runs the full status fetch and records the login-completed action
        // once per callback.
        updateLoginStatus();
        mAnalyticsProvider.recordAction("user_completed_xmpp_login");
    }
}
