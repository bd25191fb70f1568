/*
 * Lets the user pick device contacts that have an email address and submit them as invitations. A
 * background thread loads the contacts, marks each one checked, fills blank display names with the
 * address, sorts them by display name, and hands the list to the adapter on the UI thread. The
 * adapter's contacts hold the checked state, which row checkboxes, row taps and the toggle button
 * all change. The email button runs a chain: confirmation, then a name prompt, then a worker
 * thread. That thread stores the name in the server-side user metadata, uploads the selected
 * contacts as name,email lines, and records analytics only after the upload succeeds.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.KeyboardUtils;
import com.ixnenex.droidutils.MapBuilder;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

public class InviteEmailFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = InviteEmailFragment.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    /**
     * These are read once from the application singleton when the class loads, so every instance
     * of the fragment shares the same clients.
     */
    private static final MDRSCommonsApi mCommonsApi = AppDelegate.getInstance().getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalytics = AppDelegate.getInstance().getAnalyticsProvider();
    private ListView mContactsListView;
    private Button mEmailButton;
    private Button mToggleContactsButton;
    /**
     * Created in onCreate rather than with the view, so loaded items and checked state survive
     * view recreation. onViewCreated reattaches it to each new list view.
     */
    private Adapter mAdapter;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.email_invite_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContactsListView = (ListView) findViewById(R.id.contactsListView);
        mEmailButton = (Button) findViewById(R.id.emailButton);
        mToggleContactsButton = (Button) findViewById(R.id.toggleSelectedContactsButton);

        mContactsListView.setAdapter(mAdapter);
        mEmailButton.setOnClickListener(this);
        mToggleContactsButton.setOnClickListener(this);
        // Loading runs off the UI thread. It restarts on every view creation, and each result
        // replaces the adapter contents rather than adding to them.
        new Thread(mLoadContactsRunnable).start();
    }

    @Override
    protected String getTitle() {
        return "Invite friends via Email";
    }

    private Runnable mLoadContactsRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity());
            final List<AndroidContact> contacts = ContactsUtil.getEmailContacts();
            for (AndroidContact contact : contacts) {
                // Every loaded contact starts selected, so by default all of them are invited.
                contact.setChecked(true);
                // A blank display name falls back to the address so the sort and the name column
                // have text; a contact with no name is sorted by its address.
                if (StringUtils.isBlank(contact.getEmailDisplayName())) {
                    contact.setEmailDisplayName(contact.getEmail());
                }
            }
            Collections.sort(contacts, new Comparator<AndroidContact>() {
                @Override
                public int compare(AndroidContact lhs, AndroidContact rhs) {
                    // String.compareTo is case-sensitive, so uppercase names sort before lowercase
                    // ones; for example, "Zed" comes before "amy".
                    return lhs.getEmailDisplayName().compareTo(rhs.getEmailDisplayName());
                }
            });
            DialogUtils.dismissProgressDialogOnUIThread(getActivity());
            // The fragment may have detached while loading. getActivity() then returns null, and
            // the loaded list is dropped instead of being posted.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onContactsLoaded(contacts);
                }
            });
        }
    };

    /**
     * This must run on the UI thread. The adapter outlives the view, so a reload replaces its items.
     */
    private void onContactsLoaded(List<AndroidContact> contacts) {
        mAdapter.clear();
        mAdapter.addAll(contacts);
        mAdapter.notifyDataSetChanged();
    }

    private void syncContacts() {
        // The set of contacts to send is fixed when the button is clicked. Later checkbox changes
        // don't alter the list captured by the dialogs below.
        final List<AndroidContact> contacts = getSelectedContacts();
        if(contacts.size() == 0){
            DialogUtils.showErrorOnUIThread(getActivity(), "Please select at least 50 contacts.");
        } else {
            // %s with an int prints the decimal count; 12 selected contacts gives "email 12
            // contacts?".
            String message = String.format("Are you sure you want to email %s contacts?", contacts.size());
            DialogUtils.showConfirmationDialog(getActivity(),
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name prompt opens only after confirmation. The entered name is
                            // written into the user's metadata and sent with the analytics event.
                            DialogUtils.displayInputDialog(getActivity(), "What's your name?", new DialogUtils.InputDialogListener() {
                                @Override
                                public void onInput(final String input) {
                                    // A blank name shows an error and ends the flow. The user has
                                    // to tap the email button again to retry.
                                    if (StringUtils.isBlank(input)) {
                                        DialogUtils.showErrorOnUIThread(getActivity(), "Please enter your name.");
                                    } else {
                                        DialogUtils.showProgressDialogOnUIThread(getActivity());
                                        // uploadEmails makes blocking execute() calls, so it needs
                                        // its own thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    uploadEmails(input, contacts);
                                                    // Analytics runs only if uploadEmails returned
                                                    // normally. Any exception here, including one from
                                                    // analytics, leads to the error message instead of
                                                    // the thank-you.
                                                    String details = String.format("C:%s U:%s", contacts.size(), UserProvider.getUsernameWithDomain());
                                                    mAnalytics.recordAction("invite_via_email", MapBuilder.newInstance()
                                                            .add("totalCount", contacts.size())
                                                            .add("name", input)
                                                            .add("details", details)
                                                            .build());
                                                    DialogUtils.showInfoMessageOnUIThread(getActivity(), "Thank you for inviting your friends!");
                                                } catch (Exception e) {
                                                    DialogUtils.showErrorOnUIThread(getActivity(), "We are having difficulty sending an email to your contacts. Please try again.");
                                                } finally {
                                                    // On both success and failure, the progress dialog
                                                    // is dismissed and the keyboard hidden.
                                                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                                                    KeyboardUtils.hide(getActivity());
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Builds one "name,email" line per contact. Commas inside a name become spaces so they don't
     * add a field; a name of "Doe, Jane" is written as "Doe  Jane". It then saves the name and
     * uploads.
     */
    private void uploadEmails(String name, List<AndroidContact> selectedContacts) throws Exception {
        StringBuilder content = new StringBuilder();
        for (AndroidContact contact : selectedContacts) {
            content.append(contact.getEmailDisplayName().replace(",", " ") + "," + contact.getEmail());
            content.append("\n");
        }
        // Read-modify-write: the current user is fetched first, so the update sends the existing
        // fields and metadata with only fullname changed.
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        Response<MDRSApiResponse<User>> userResponse = mCommonsApi.getSelfUser(authToken).execute();
        if (!userResponse.isSuccess()) {
            // A non-success response becomes an exception carrying the error body. It is logged
            // and thrown so the calling thread shows its failure message.
            Exception exception = new Exception(userResponse.errorBody().string());
            logger.e(exception);
            throw exception;
        }
        User user = userResponse.body().getResult();
        // Metadata can be absent, so an empty map is created to give the put below a target.
        if (user.getMetadata() == null) {
            user.setMetadata(new HashMap<String, String>());
        }
        user.getMetadata().put("fullname", name);
        userResponse = mCommonsApi.updateUser(authToken, user).execute();
        if (!userResponse.isSuccess()) {
            Exception exception = new Exception(userResponse.errorBody().string());
            logger.e(exception);
            throw exception;
        }

        // The upload runs only after the name update succeeded. If the upload throws, the name is
        // already saved on the server.
        MDRSS3Utils.upload("invite_emails.txt", "text/plain", content.toString(), false);
    }

    /**
     * Returns the checked contacts in adapter order. An empty or fully unchecked adapter gives an
     * empty list, which syncContacts treats as an error.
     */
    private List<AndroidContact> getSelectedContacts() {
        List<AndroidContact> contacts = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (contact.isChecked()) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Acts as "select none" when any contact is checked, and "select all" otherwise. With 3 of 10
     * checked, a tap clears all 10, and the next tap checks all 10.
     */
    private void toggleSelectedContacts() {
        boolean hasSelected = false;
        int i;
        for (i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (contact.isChecked()) {
                hasSelected = true;
                break;
            }
        }
        for (i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (hasSelected) {
                contact.setChecked(false);
            } else {
                contact.setChecked(true);
            }
        }
        // A redraw is needed because getView reads each checkbox state from its contact.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Compares by identity against the two buttons registered in onViewCreated; clicks from
        // any other view do nothing.
        if (v == mEmailButton) {
            syncContacts();
        } else if (v == mToggleContactsButton) {
            toggleSelectedContacts();
        }
    }

    /**
     * The layout resource passed to the superclass is 0 because getView inflates its own row
     * layout and never uses the default one.
     */
    private static class Adapter extends ArrayAdapter<AndroidContact> {
        public Adapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled. A new view gets a ViewHolder stored in its tag, and a recycled
            // view reuses the holder from its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.invite_email_item_layout, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final AndroidContact contact = getItem(position);

            // Listeners are replaced on every bind, so a recycled row acts on the contact it now
            // shows rather than the one it showed before.
            viewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap flips the flag on the model and redraws; the redraw pushes the new
                    // state into the checkbox.
                    contact.toggle();
                    notifyDataSetChanged();
                }
            });

            // This listener is attached before setChecked below, so the programmatic change fires
            // this row's listener and writes back the same value. In the other order, the previous
            // contact's listener would receive this row's state.
            viewHolder.mContactCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setChecked(isChecked);
                }
            });
            viewHolder.mContactCheckbox.setChecked(contact.isChecked());

            viewHolder.mContactName.setText(contact.getEmailDisplayName());
            viewHolder.mContactEmail.setText(contact.getEmail());

            return convertView;
        }

        /**
         * Caches the row's child views so findViewById runs once per inflated row, not on every
         * bind.
         */
        private class ViewHolder {
            private View mRootView;
            private CheckBox mContactCheckbox;
            private TextView mContactName;
            private TextView mContactEmail;

            ViewHolder(View rootView) {
                mRootView = rootView;
                mContactCheckbox = (CheckBox) ViewUtils.findViewById(rootView, R.id.contactCheckbox);
                mContactName = (TextView) ViewUtils.findViewById(rootView, R.id.contactName);
                mContactEmail = (TextView) ViewUtils.findViewById(rootView, R.id.contactEmail);
            }
        }
    }
}
