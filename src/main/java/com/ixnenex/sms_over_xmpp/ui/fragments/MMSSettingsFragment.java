/*
 * Shows the stored MMS APN settings as four tappable rows and edits each one through an input
 * dialog. getSimpleListItems reads the values from MMSApnSettings.Instance, and each dialog
 * callback writes the trimmed or parsed input back to that same singleton, then calls refresh().
 * The reset menu item fetches the default APNs on a background thread. It then copies the first
 * APN's MMSC, proxy and port into the settings on the UI thread.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.mms.APN;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.phone.mms.ApnUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.DialogUtils.InputDialogListener;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;

import java.util.ArrayList;
import java.util.List;

public class MMSSettingsFragment extends SimpleListFragmentBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this flag, Android does not call onCreateOptionsMenu for the fragment, and the
		// reset item would never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.mms_settings_menu, menu);
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	@Override
	protected String getTitle() {
		return "MMS Settings";
	}

	@Override
	protected List<SimpleListItem> getSimpleListItems() {
		List<SimpleListItem> items = new ArrayList<SimpleListItem>();
		int appPrimaryColor = Color.parseColor(AppDelegate.getInstance().getMdrsApplication().getApplicationColors().getPrimaryColor());
		String phoneNumber = MMSApnSettings.Instance.getPhoneNumber();
		// When no number is stored, the row falls back to the device's current number, normalized
		// only if it is non-blank. This fallback is only displayed and is not saved here.
		if(StringUtils.isBlank(phoneNumber)){
			phoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
			if(!StringUtils.isBlank(phoneNumber)){
				phoneNumber =  PhoneNumberUtils.normalizeNumber(phoneNumber);
			}
		}
		// Port 0 means unset and is shown as empty text, so 8080 displays as "8080" and 0 displays
		// as "".
		String mmsProxyPort = MMSApnSettings.Instance.getProxyPort() == 0 ? "" : String.valueOf(MMSApnSettings.Instance.getProxyPort());
		items.add(new SimpleListItem("mmsc_url",0,appPrimaryColor,"MMSC URL", MMSApnSettings.Instance.getMMSC()));
		items.add(new SimpleListItem("mms_proxy",0,appPrimaryColor,"MMS Proxy", MMSApnSettings.Instance.getProxy()));
		items.add(new SimpleListItem("mms_proxy_port",0,appPrimaryColor,"MMS Proxy Port", mmsProxyPort));
		items.add(new SimpleListItem("phone_number",0,appPrimaryColor,"Your phone number", phoneNumber));
		return items;
	}
	
	@Override
	protected void onItemClick(String itemKey, SimpleListItem item) {
		super.onItemClick(itemKey, item);
		// The keys match the ones given to the rows in getSimpleListItems, so an unknown key does
		// nothing beyond the superclass call.
		switch (itemKey) {
			case "mmsc_url": {
				DialogUtils.displayInputDialog(getActivity(), "MMS Center URL", item.getDescription(), new InputDialogListener() {
					
					@Override
					public void onInput(final String input) {
						MMSApnSettings.Instance.setMMSC(input.trim());
						refresh();
					}
				});
				break;
			}
			case "mms_proxy": {
				DialogUtils.displayInputDialog(getActivity(), "MMS Proxy", item.getDescription(), new InputDialogListener() {
					
					@Override
					public void onInput(final String input) {
						MMSApnSettings.Instance.setProxy(input.trim());
						refresh();
					}
				});
				break;
			}
			case "mms_proxy_port": {
				// This dialog is prefilled with the raw port rather than the row text, so an unset
				// port appears here as "0" even though the row shows it blank.
				DialogUtils.displayInputDialog(getActivity(), "MMS Proxy Port", String.valueOf(MMSApnSettings.Instance.getProxyPort()), InputType.TYPE_CLASS_NUMBER, new InputDialogListener() {
					
					@Override
					public void onInput(final String input) {
						// Input that StringUtils.isValidNumber rejects, such as an empty string,
						// stores 0, which clears the port.
						Integer proxyPort = 0;
						if(StringUtils.isValidNumber(input)){
							proxyPort = Integer.parseInt(input);
						}
						MMSApnSettings.Instance.setProxyPort(proxyPort);
						refresh();
					}
				});
				break;
			}
			case "phone_number": {
				String currentPhoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
				// The number can only be edited by hand when the device reports none or the app is
				// in debug mode. Otherwise the tap has no effect.
				if(StringUtils.isBlank(currentPhoneNumber) || AppDelegate.getInstance().isDebug() ){
					DialogUtils.displayInputDialog(getActivity(), "Your phone number (e.g.) +13101234567", MMSApnSettings.Instance.getPhoneNumber(),InputType.TYPE_CLASS_PHONE, new InputDialogListener() {
						
						@Override
						public void onInput(final String input) {
							// The number is normalized before saving, the same way the fallback
							// value is normalized for display.
							MMSApnSettings.Instance.setPhoneNumber(PhoneNumberUtils.normalizeNumber(input.trim()));
							refresh();
						}
					});
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.reset_to_default:
				// The progress dialog is shown before the thread starts, because
				// ApnUtils.getDefaultApns runs off the UI thread.
				DialogUtils.showProgressDialogOnUIThread(getActivity());
				new Thread(new Runnable(){

					@Override
					public void run() {
						final List<APN> apns = ApnUtils.getDefaultApns();
						// The dialog is dismissed before the result is posted, so it closes
						// whether or not any defaults were found.
						DialogUtils.dismissProgressDialogOnUIThread(getActivity());
						getActivity().runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// A null or empty list shows a toast and leaves the settings
								// unchanged. Otherwise only the first APN is used, and the phone
								// number is not touched.
								if(apns != null && apns.size() != 0){
									APN apn = apns.get(0);
									MMSApnSettings.Instance.setMMSC(apn.MMSCenterUrl);
									MMSApnSettings.Instance.setProxy(apn.MMSProxy);
									MMSApnSettings.Instance.setProxyPort(apn.MMSProxyPort);
									refresh();
								}else{
									Toast.makeText(getActivity(), "No default settings found", Toast.LENGTH_SHORT).show();
								}
							}
							
						});
					}
					
				}).start();
				// Returning true marks the reset item as handled, so the superclass never sees it.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
