/*
 * Collects account details, registers a user with the commons API, logs in, and then opens the
 * account screen. onViewCreated binds the views and click listeners, and updateUI picks between an
 * email text field and a spinner of the device's addresses. onClick starts registerRunnable on a
 * new thread, guarded by the volatile mRegistering flag. The runnable gets a GCM token if none is
 * cached and calls saveUser then login synchronously. It records the login with UserProvider and
 * analytics, then opens AccountFragment on the UI thread. Failed responses and any exception go to
 * handleErrorOnUIThread, and the finally block always dismisses the progress dialog and clears the
 * flag.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixnenex.droidutils.AccountUtils;
import com.ixnenex.droidutils.ApplicationUtils;
import com.ixnenex.droidutils.DeviceUtils;
import com.ixnenex.droidutils.ImageHelper;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApplication;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.FragmentContainerActivity;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RegistrationFragment extends FragmentBase implements View.OnClickListener {
	private static final String TAG = RegistrationFragment.class.getSimpleName();
	private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
	private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();
	private static final MDRSCommonsApi commonsApi = AppDelegate.getInstance().getMdrsCommonsApi();
	private ImageView mLogoPlaceHolderImage;
	private EditText mUsernameText;
	private EditText mPasswordText;
	private EditText mPasswordConfirmText;
	private EditText mEmailEditText;
	private Spinner mEmailSpinner;
	private Button mCreateAccountButton;
	private TextView mSignInText;
	private TextView mPrivacyPolicy;
	private TextView mTermsOfService;
	/**
	 * This flag is true while the spinner is the email source. It is seeded from arguments in
	 * onViewCreated, saved in onSaveInstanceState, and set again by updateUI from whether the
	 * device has any addresses.
	 */
	private boolean mSelectEmail;
	/**
	 * The token stays cached on this fragment, so a retry after a failed registration skips the
	 * blocking GCM call.
	 */
	private String mGcmToken;
	/**
	 * The flag is volatile because the worker thread clears it in its finally block while the UI
	 * thread reads it in onClick.
	 */
	private volatile boolean mRegistering;
	private MDRSApplication mMDRSApplication = AppDelegate.getInstance().getMdrsApplication();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.registration_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Keeps the screen on while this fragment's view is shown, since registration waits on a GCM
		// token and two network calls.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mLogoPlaceHolderImage = (ImageView) view.findViewById(R.id.logo_placeholder);
		mUsernameText  = (EditText) view.findViewById(R.id.username);
		mPasswordText  = (EditText) view.findViewById(R.id.password);
		mPasswordConfirmText  = (EditText) findViewById(R.id.password_confirm);
		mEmailEditText = (EditText) view.findViewById(R.id.email);
		mEmailSpinner = (Spinner) findViewById(R.id.emailSpinner);
		mCreateAccountButton = (Button) view.findViewById(R.id.create_account_button);
		mSignInText = (TextView) view.findViewById(R.id.signIn);
		mPrivacyPolicy = (TextView) view.findViewById(R.id.privacy_policy);
		mTermsOfService = (TextView) view.findViewById(R.id.terms_of_service);
		
		mCreateAccountButton.setOnClickListener(this);
		mPrivacyPolicy.setOnClickListener(this);
		mTermsOfService.setOnClickListener(this);
		mSignInText.setOnClickListener(this);
		// The mode defaults to false when the argument is absent.
		mSelectEmail = getArgument("select_email", false);
	}
	
	@Override
	public void onDestroyView(){
		// This clears the keep-screen-on flag added in onViewCreated, so it does not linger on the
		// activity after the view is gone.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroyView();
	}

	@Override
	protected String getTitle() {
		return "Create Account";
	}

	@Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	// The mode is stored under the same key that onViewCreated reads through getArgument.
    	outState.putBoolean("select_email", mSelectEmail);
    }

	@Override
	protected void updateUI() {
		super.updateUI();
		ImageHelper.displayImage(mMDRSApplication.getLogo_url(), mLogoPlaceHolderImage);
		// The default address goes into the text field even when that field is then hidden.
		// getEmailAddres falls back to it while the spinner still shows the placeholder.
		String defaultEmailAddress = AccountUtils.getDefaultEmailAddress();
		if(!StringUtils.isBlank(defaultEmailAddress)){
			mEmailEditText.setText(defaultEmailAddress);
		}
		List<String> emailAddresses = AccountUtils.getEmailAddresses();
		// Index 0 is a placeholder entry and is the spinner's initial selection. getEmailAddres()
		// reads the text field while it is selected.
		if(emailAddresses.size() > 0){
			emailAddresses.add(0,"Select Email");
			mEmailEditText.setVisibility(View.GONE);
			mEmailSpinner.setVisibility(View.VISIBLE);
			mEmailSpinner.setAdapter(new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_dropdown_item ,emailAddresses));
			mSelectEmail = true;
		}else{
			mEmailEditText.setVisibility(View.VISIBLE);
			mEmailSpinner.setVisibility(View.GONE);
			mSelectEmail = false;
		}
	}

	private Runnable registerRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// This runs on the worker thread, so the dialog is shown through the helper that posts
			// to the UI thread.
			DialogUtils.showProgressDialogOnUIThread(getActivity(),"Creating your account. Please wait, this may take a while...");
			try {
				if(StringUtils.isBlank(mGcmToken)){
					// Calling get() blocks this worker thread until GCM registration completes. A
					// failure surfaces as an exception caught below.
					mGcmToken = GCMUtils.registerGCM(getActivity()).get();
				}
				User user = new User();
				user.setApplicationName("sync_for_apple_messages");
				user.setDeviceId(DeviceUtils.getDeviceId());
				// The username is lowercased and trimmed, so "  Alice " is sent as "alice". The
				// password is sent exactly as typed.
				user.setUsername(mUsernameText.getText().toString().toLowerCase().trim());
				user.setEmail(getEmailAddres());
				user.setPassword(mPasswordText.getText().toString());
				user.setConfirmPassword(mPasswordConfirmText.getText().toString());
				// The phone number is saved locally and sent as user metadata only when the device
				// reports one. Otherwise metadata stays unset.
				String phoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
				if(!StringUtils.isBlank(phoneNumber)){
					LocalPreferences.Instance.setCurrentPhoneNumber(phoneNumber);
					Map<String, String> metadata = new HashMap<String, String>();
					metadata.put("phone_number", phoneNumber);
					user.setMetadata(metadata);
				}
				// execute() makes the request synchronously, which is acceptable only because this
				// code runs on the worker thread.
				Response<MDRSApiResponse<User>> saveUserResponse = commonsApi
						.saveUser("sync_for_apple_messages", user)
						.execute();
				// A non-success response passes its error body to the handler and returns early.
				// The finally block still dismisses the dialog and resets mRegistering.
				if (!saveUserResponse.isSuccess()) {
					handleErrorOnUIThread(saveUserResponse.errorBody());
					return;
				}
				LoginRequest loginRequest = new LoginRequest();
				// Login reuses the username and password just sent to saveUser, so the login
				// matches the newly created account.
				loginRequest.setUsernameOrEmail(user.getUsername());
				loginRequest.setPassword(user.getPassword());
				Response<MDRSApiResponse<LoginToken>> loginResponse = commonsApi
						.login("sync_for_apple_messages", loginRequest)
						.execute();
				if (!loginResponse.isSuccess()) {
					handleErrorOnUIThread(loginResponse.errorBody());
					return;
				}
				LoginToken loginToken = loginResponse.body().getResult();
				UserProvider.handleLogin("sync_for_apple_messages", user,loginToken);
				// Analytics is initialized after handleLogin, so the profile and the user_register
				// event use the domain-qualified username from UserProvider.
				mAnalyticsProvider.initialize(AppDelegate.getInstance());
				mAnalyticsProvider.setUserProfile(UserProvider.getUsernameWithDomain(), user.getEmail());
				mAnalyticsProvider.recordAction("user_register", MapBuilder.newInstance().add("Username", UserProvider.getUsernameWithDomain()).add("Email",user.getEmail()).add("Application", "sync_for_apple_messages").build());
				mAnalyticsProvider.flush();
				logger.setUserInfo(UserProvider.getUsernameWithDomain(), UserProvider.getUsernameWithDomain(), user.getEmail());
				// The fragment switch is posted to the UI thread. Finishing the current activity
				// means Back does not return to the registration form.
				getActivity().runOnUiThread(new Runnable(){
					public void run(){
						Bundle bundle = new Bundle();
						bundle.putBoolean("start_setup_instructions", true);
						FragmentContainerActivity.startWithFragment(getActivity(), AccountFragment.class, false, bundle);
						getActivity().finish();
					}
				});
			} catch (Exception ex) {
				logger.e(ex);
				handleErrorOnUIThread(ex);
			}finally{
				DialogUtils.dismissProgressDialogOnUIThread(getActivity());
				mRegistering = false;
			}
		}
	};
	
	/**
	 * The method is called from the worker thread and reads the widgets' current state there.
	 */
	private String getEmailAddres(){
		String emailAddress;
		// The spinner is used in selection mode when an address past the placeholder is selected.
		// Otherwise the text field, which holds the default address, is used. Both are lowercased
		// and trimmed.
		if(mSelectEmail && mEmailSpinner.getSelectedItemPosition() > 0){
			emailAddress = mEmailSpinner.getSelectedItem().toString().toLowerCase().trim();
		}else{
			emailAddress = mEmailEditText.getText().toString().toLowerCase().trim();
		}
		return emailAddress;
	}
	@Override
	public void onClick(View v) {
		// The clicked view is compared by identity against the fields bound in onViewCreated.
		if(v == mCreateAccountButton){
			
			// A click starts a thread running registerRunnable, unless one still runs.
			if(mRegistering) return;
			mRegistering = true;
			new Thread(registerRunnable).start();
			
		}else if(v == mSignInText){
			getContainerActivity().replaceWithFragment(LoginFragment.class.getName(),null,true);
		}else if(v == mPrivacyPolicy){
			ApplicationUtils.openLink(getContext(),mMDRSApplication.getPrivacy_policy_url());
		}else if(v == mTermsOfService){
			ApplicationUtils.openLink(getContext(),mMDRSApplication.getTerms_of_service_url());
		}
	}
}
