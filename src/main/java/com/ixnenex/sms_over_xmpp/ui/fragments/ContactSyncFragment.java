/*
 * Lets the user choose which phone contacts get synced. A background thread loads the contacts
 * that have phone numbers, checks those whose id is in the stored synced-id set, and sorts them by
 * name. It then hands the list to the adapter on the UI thread. The checked flag lives on each
 * AndroidContact object, and row clicks, the checkbox listener, the toggle button and save all
 * read or write that same flag. Save collects the checked contacts, then on a worker thread
 * generates and saves an XMPP cache container in that order. It stores the ids only after both
 * succeed, then finishes the activity.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactPhotoUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.FragmentBase;
import com.ixnenex.droidutils.ui.ViewUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.ContactsProvider;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.models.XMPPCacheContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactSyncFragment extends FragmentBase implements View.OnClickListener {
    private static final String TAG = ContactSyncFragment.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    private ListView mContactsListView;
    private Adapter mAdapter;
    private Button mSaveButton;
    private Button mToggleContactsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it already exists when onViewCreated binds it to the list and when
        // the loader thread later posts contacts into it.
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_sync_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContactsListView = (ListView) findViewById(R.id.contactsListView);
        mSaveButton = (Button) findViewById(R.id.saveButton);
        mToggleContactsButton = (Button) findViewById(R.id.toggleSelectedContactsButton);

        mContactsListView.setAdapter(mAdapter);
        mSaveButton.setOnClickListener(this);
        mToggleContactsButton.setOnClickListener(this);

        // Contacts are read off the UI thread; the results reach the adapter only through
        // onContactsLoaded, which is posted back with runOnUiThread.
        new Thread(mLoadContactsRunnable).start();
    }

    @Override
    protected String getTitle() {
        return "Contact Sync";
    }

    private Runnable mLoadContactsRunnable = new Runnable() {
        @Override
        public void run() {
            DialogUtils.showProgressDialogOnUIThread(getActivity());
            final List<AndroidContact> contacts = ContactsUtil.getPhoneNumberContacts();
            Set<String> syncedContactIds = LocalPreferences.Instance.getSyncedContactIds();
            // Both branches set the flag, so each contact's state matches the stored ids; with
            // stored ids {"5"} and contacts 5 and 7, contact 5 starts checked and contact 7
            // unchecked.
            for (AndroidContact contact : contacts) {
                if (syncedContactIds.contains(contact.getId())) {
                    contact.setChecked(true);
                } else {
                    contact.setChecked(false);
                }
            }
            // String.compareTo is case-sensitive, so every uppercase initial sorts before any
            // lowercase one: "Zoe" comes before "adam".
            Collections.sort(contacts, new Comparator<AndroidContact>() {
                @Override
                public int compare(AndroidContact lhs, AndroidContact rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            // The dialog is dismissed before the list is posted, so it closes a moment before the
            // rows appear.
            DialogUtils.dismissProgressDialogOnUIThread(getActivity());

            // If the fragment is no longer attached, getActivity() returns null and the loaded
            // list is dropped without touching the adapter.
            Activity activity = ContactSyncFragment.this.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onContactsLoaded(contacts);
                    }
                });
            }
        }
    };

    private void onContactsLoaded(List<AndroidContact> contacts) {
        // addAll appends and never clears, so the adapter holds whatever it already had plus this
        // list.
        mAdapter.addAll(contacts);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads selection from the adapter's contact objects, not from the row views, so rows scrolled
     * off screen still count.
     */
    private void syncContacts() {
        final List<AndroidContact> contacts = new ArrayList<AndroidContact>();
        final Set<String> syncedContactIds = new HashSet<String>();

        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (contact.isChecked()) {
                syncedContactIds.add(contact.getId());
                contacts.add(contact);
            }
        }

        // An empty selection only shows an error, so this path never replaces the stored ids with
        // an empty set.
        if (syncedContactIds.size() == 0) {
            DialogUtils.showErrorOnUIThread(getActivity(), "Please select at least 1 contact.");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showProgressDialogOnUIThread(getActivity());
                    try {
                        // Each get() blocks this worker until its step ends; the save starts only
                        // after generation, and a throw from either skips the id update and the
                        // finish.
                        XMPPCacheContainer cacheContainer = ContactsProvider.generateXMPPCacheContainer(contacts).get();
                        ContactsProvider.saveXmppCacheContainer(cacheContainer).get();
                        // Updated only after both steps succeed, so a failed sync leaves the
                        // previous selection stored.
                        LocalPreferences.Instance.setSyncedContactIds(syncedContactIds);
                        // Taken once: getActivity() is null once the user has left the screen.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any exception is logged and reported, and the activity stays open so the
                        // user can retry.
                        logger.e(e);
                        DialogUtils.showErrorOnUIThread(getActivity(), "Error occured during sync.");
                    } finally {
                        // Runs on success and on failure, so the progress dialog is always
                        // dismissed.
                        DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                    }
                }
            }).start();
        }
    }

    /**
     * Unchecks every contact if at least one is checked, otherwise checks every contact; with
     * three contacts and one checked, one press clears all three and a second press checks all
     * three.
     */
    private void toggleSelectedContacts() {
        boolean hasSelected = false;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (contact.isChecked()) {
                hasSelected = true;
                break;
            }
        }

        for (int i = 0; i < mAdapter.getCount(); i++) {
            AndroidContact contact = mAdapter.getItem(i);
            if (hasSelected) {
                contact.setChecked(false);
            } else {
                contact.setChecked(true);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Compares by reference against the two buttons this fragment bound in onViewCreated.
        if (v == mSaveButton) {
            syncContacts();
        } else if (v == mToggleContactsButton) {
            toggleSelectedContacts();
        }
    }

    /**
     * Passes resource id 0 to ArrayAdapter because getView inflates the row layout itself and
     * never uses the default one.
     */
    private static class Adapter extends ArrayAdapter<AndroidContact> {
        public Adapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null convertView means a fresh row; otherwise the recycled row already carries its
            // ViewHolder as its tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.contact_item_layout, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final AndroidContact contact = getItem(position);
            // Rows are recycled, so both listeners are replaced on every bind; each captures the
            // contact for this position, and an old listener would flip a different contact.
            viewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact.toggle();
                    notifyDataSetChanged();
                }
            });
            // Set before setChecked below, so any change event from that call goes to this contact
            // and writes back the value it already holds.
            viewHolder.mContactCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    contact.setChecked(isChecked);
                }
            });
            viewHolder.mContactCheckbox.setChecked(contact.isChecked());
            viewHolder.mContactName.setText(contact.getName());
            viewHolder.mContactNumber.setText(String.format("%s (%s)", contact.getPhoneNumber(), contact.getPhoneNumberLabel()));
            // Each branch clears the other image source, so a recycled row never keeps the
            // previous contact's photo or placeholder.
            if (!StringUtils.isBlank(contact.getPictureThumbnailUri())) {
                viewHolder.mContactPicture.setImageResource(0);
                viewHolder.mContactPicture.setImageBitmap(ContactPhotoUtils.getContactPhoto(contact.getPictureThumbnailUri()));
            } else {
                viewHolder.mContactPicture.setImageBitmap(null);
                viewHolder.mContactPicture.setImageResource(R.drawable.unknown_user);
            }

            return convertView;
        }

        /**
         * Caches the row's child views once per inflated row, so rebinding skips the findViewById
         * lookups.
         */
        private class ViewHolder {
            private View mRootView;
            private CheckBox mContactCheckbox;
            private ImageView mContactPicture;
            private TextView mContactName;
            private TextView mContactNumber;

            ViewHolder(View rootView) {
                mRootView = rootView;
                mContactCheckbox = (CheckBox) ViewUtils.findViewById(rootView, R.id.contactCheckbox);
                mContactPicture = (ImageView) ViewUtils.findViewById(rootView, R.id.contactPicture);
                mContactName = (TextView) ViewUtils.findViewById(rootView, R.id.contactName);
                mContactNumber = (TextView) ViewUtils.findViewById(rootView, R.id.contactNumber);
            }
        }
    }
}
