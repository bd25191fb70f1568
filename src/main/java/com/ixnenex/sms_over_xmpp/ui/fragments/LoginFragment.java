/*
 * Signs the user in against the commons API and handles the other links on the login screen. The
 * login button starts a worker that gets a push token once, normalizes the typed username, logs
 * in, fetches the user, and may store the device phone number in metadata. It then hands the user
 * and token to UserProvider, sets up analytics and logger identity, and opens the account screen.
 * If an exception is thrown, stored auth preferences are cleared and the error is reported. The
 * forgot-password link either lets the user pick a device email for a reset mail or, when the
 * build config disables resets, shows the support address.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenex.droidutils.AccountUtils;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.CreateResetPasswordRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class LoginFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = LoginFragment.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();
    private EditText mUsernameOrEmail, mPassword;
    private Button mLoginButton;
    private TextView mForgotPassword;
    private TextView mPrivacyPolicy;
    private TextView mTermsOfService;
    private ImageView mLogoPlaceHolder;
    private TextView mCreateAccount;

    /**
     * Both are read from the application singleton when each fragment instance is constructed.
     */
    private MDRSApplication mMdrsApplication = AppDelegate.getInstance().getMdrsApplication();
    private MDRSCommonsApi mdrsCommonsApi = AppDelegate.getInstance().getMdrsCommonsApi();
    /**
     * Kept across login attempts on this instance, so retrying after a failed login skips push
     * registration.
     */
    private String mGcmToken;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The keep-screen-on flag is set on the hosting activity's window, so it applies to the
        // whole window, not only this fragment.
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mLogoPlaceHolder = (ImageView) findViewById(R.id.logo_placeholder);
        mUsernameOrEmail = (EditText) findViewById(R.id.usernameOrEmail);
        mPassword = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mForgotPassword = (TextView) findViewById(R.id.forgotPassword);
        mCreateAccount = (TextView) findViewById(R.id.create_account);
        mPrivacyPolicy = (TextView) findViewById(R.id.privacy_policy);
        mTermsOfService = (TextView) findViewById(R.id.terms_of_service);

        mLoginButton.setOnClickListener(this);
        mCreateAccount.setOnClickListener(this);
        mPrivacyPolicy.setOnClickListener(this);
        mTermsOfService.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The logo URL comes from the application config held by AppDelegate.
        ImageHelper.displayImage(mMdrsApplication.getLogo_url(), mLogoPlaceHolder);
    }

    @Override
    protected String getTitle() {
        return "Login";
    }

    @Override
    public void onClick(View v) {
        if (v == mLoginButton) {
            // Login blocks on push registration and network calls, so it runs on a new thread for
            // each click.
            new Thread(loginRunnable).start();
        } else if (v == mCreateAccount) {
            getContainerActivity().replaceWithFragment(RegistrationFragment.class.getName(), null, false);
        } else if (v == mPrivacyPolicy) {
            ApplicationUtils.openLink(getContext(), mMdrsApplication.getPrivacy_policy_url());
        } else if (v == mTermsOfService) {
            ApplicationUtils.openLink(getContext(), mMdrsApplication.getTerms_of_service_url());
        } else if (v == mForgotPassword) {
            if (BuildConfig.enable_password_reset) {
                // The choices are the device email addresses returned by AccountUtils, in the
                // order it gives.
                final CharSequence[] emails = AccountUtils.getEmailAddresses().toArray(new CharSequence[0]);
                // A one-element array lets the anonymous listeners record the choice. -1 means
                // nothing is picked yet, matching the dialog's initial checked item of -1.
                final int[] selectedEmailIndex = {-1};
                new AlertDialog.Builder(getActivity())
                        .setTitle("What's your email address?")
                        .setSingleChoiceItems(emails, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedEmailIndex[0] = which;
                            }
                        })
                        .setPositiveButton("Request Reset Password Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog closes when its button is pressed even if nothing was
                                // picked. The error then shows, and the user has to reopen the
                                // dialog.
                                if (selectedEmailIndex[0] == -1) {
                                    DialogUtils.showErrorOnUIThread(getActivity(), "Please select your email");
                                } else {
                                    requestResetPasswordEmail(emails[selectedEmailIndex[0]].toString());
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } else {
                String message = "Please email us at %s and we'll reset your password for you. Thank you.";
                message = String.format(message, mMdrsApplication.getSupportEmail());
                DialogUtils.showInfoMessageOnUIThread(getActivity(), message);
            }
        }
    }

    /**
     * Sends the reset request on a worker thread. A non-success response passes its error body to
     * handleErrorOnUIThread, and an exception is logged and passed there too.
     */
    private void requestResetPasswordEmail(final String email) {
        DialogUtils.showProgressDialogOnUIThread(getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                CreateResetPasswordRequest request = new CreateResetPasswordRequest();
                request.setUsernameOrEmail(email);
                try {
                    Response<MDRSApiResponse> response =
                            mdrsCommonsApi.createResetPassword("sync_for_apple_messages", request).execute();
                    if (!response.isSuccess()) {
                        handleErrorOnUIThread(response.errorBody());
                        // Returning inside try still runs the finally block, so the progress
                        // dialog is dismissed on this path as well.
                        return;
                    }
                    DialogUtils.showInfoMessageOnUIThread(getActivity(),
                            "We have sent reset password instructions to " + email + " \n\nPlease check your email.");
                } catch (Exception e) {
                    logger.e(e);
                    handleErrorOnUIThread(e);
                } finally {
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                }
            }
        }).start();
    }

    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity(), "Logging in. Please wait, this may take a while...");
            try {
                // Blocks on the registration result with get(), which is why this runnable must
                // stay off the UI thread.
                if (StringUtils.isBlank(mGcmToken)) {
                    mGcmToken = GCMUtils.registerGCM(getActivity()).get();
                }
                String appName = "sync_for_apple_messages";
                String usernameOrEmail = mUsernameOrEmail.getText().toString().toLowerCase().trim();
                usernameOrEmail = usernameOrEmail.replace("@" + mMdrsApplication.getDomain(), "");
                LoginRequest loginRequest = new LoginRequest();
                loginRequest.setUsernameOrEmail(usernameOrEmail);
                loginRequest.setPassword(mPassword.getText().toString());
                Response<MDRSApiResponse<LoginToken>> loginTokenResponse = mdrsCommonsApi.login(appName, loginRequest).execute();
                if (!loginTokenResponse.isSuccess()) {
                    handleErrorOnUIThread(loginTokenResponse.errorBody());
                    return;
                }
                // The token returned by login authorizes the later user calls.
                LoginToken loginToken = loginTokenResponse.body().getResult();
                Response<MDRSApiResponse<User>> userResponse = mdrsCommonsApi.getSelfUser(loginToken.getToken()).execute();
                if (!userResponse.isSuccess()) {
                    handleErrorOnUIThread(userResponse.errorBody());
                    return;
                }
                User user = userResponse.body().getResult();

                // store the current phone number in the user's metadata
                String currentPhoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
                // Runs only when a phone number is available. It is saved locally, and the new map
                // holding just phone_number replaces the fetched metadata on the user object sent
                // to the server.
                if (!StringUtils.isBlank(currentPhoneNumber)) {
                    LocalPreferences.Instance.setCurrentPhoneNumber(currentPhoneNumber);
                    Map<String, String> metadata = new HashMap<>();
                    metadata.put("phone_number", currentPhoneNumber);
                    user.setMetadata(metadata);
                    Response<MDRSApiResponse<User>> updateResponse = mdrsCommonsApi.updateUser(loginToken.getToken(), user).execute();
                    if (!updateResponse.isSuccess()) {
                        handleErrorOnUIThread(updateResponse.errorBody());
                        return;
                    }
                }
                // Called only after every request has succeeded. The analytics and logger setup
                // below read the username from UserProvider, so this call must come first.
                UserProvider.handleLogin(appName, user, loginToken);

                mAnalyticsProvider.initialize(AppDelegate.getInstance());
                mAnalyticsProvider.setUserProfile(UserProvider.getUsernameWithDomain(), user.getEmail());
                mAnalyticsProvider.recordAction("user_login", MapBuilder.newInstance()
                        .add("Username", UserProvider.getUsernameWithDomain())
                        .add("Email", user.getEmail())
                        .add("Application", "sync_for_apple_messages")
                        .build());
                mAnalyticsProvider.flush();

                logger.setUserInfo(
                        UserProvider.getUsernameWithDomain(),
                        UserProvider.getUsernameWithDomain(),
                        user.getEmail()
                );
                // Navigation runs on the UI thread. It opens the account screen with the
                // setup-instructions flag, then finishes this activity so Back doesn't return to
                // login.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = new Bundle();
                        extras.putBoolean("start_setup_instructions", true);
                        FragmentContainerActivity.startWithFragment(getActivity(), AccountFragment.class, false, extras);
                        getActivity().finish();
                    }
                });
            } catch (Exception e) {
                logger.e(e);
                // Stored auth preferences are cleared before any exception is reported.
                MDRSAuthPreferences.Instance.clear();
                handleErrorOnUIThread(e);
            } catch (OutOfMemoryError e) {
                logger.e(e);
                MDRSAuthPreferences.Instance.clear();
                handleErrorOnUIThread(new Exception(e.getMessage()));
            } finally {
                // Runs on every path, including the early returns after failed responses, so the
                // progress dialog never stays open.
                DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            }
        }
    };

}
