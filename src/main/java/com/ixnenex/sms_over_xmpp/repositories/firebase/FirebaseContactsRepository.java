/*
 * Writes device contacts to the Firebase database and deletes them. Each operation is a Callable
 * submitted to SingleExecutorService and returned as its Future. Saves go to either the
 * phone-number or the email contacts table, under a fixed app segment and the signed-in user name,
 * with one node per contact id. Deletes take the app and user segments from the caller and clear
 * both tables. All writes use FirebaseClient's shared reference, so it must be initialized first.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.threading.SingleExecutorService;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.repositories.ContactsRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FirebaseContactsRepository implements ContactsRepository {
    private static final String TAG = FirebaseContactsRepository.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);

    @Override
    public Future saveContactsWithPhoneNumbers(List<AndroidContact> contacts) {
        return saveContacts(contacts, "phone_number_contacts");
    }

    @Override
    public Future saveContactsWithEmailAddresses(List<AndroidContact> contacts) {
        return saveContacts(contacts, "email_contacts");
    }

    @Override
    public Future deleteContacts(final String appname, final String username) {
        // Clears both tables for the given app and user; the Future completes once both removals
        // are issued to the client, without waiting for the server.
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                FirebaseClient.Instance.getFirebaseRef()
                        .child("phone_number_contacts")
                        .child(appname)
                        .child(username)
                        .removeValue();
                FirebaseClient.Instance.getFirebaseRef()
                        .child("email_contacts")
                        .child(appname)
                        .child(username)
                        .removeValue();
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }

    private Future saveContacts(final List<AndroidContact> contacts, final String tableName) {
        // The user name is read on the calling thread when the save is requested, not when the
        // task runs, so a sign-out in between still writes under the earlier name.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        Callable callable = new Callable() {
            @Override
            public Object call() throws Exception {
                // An empty list writes nothing. Each contact is a separate setValue that replaces
                // its whole node, so contacts sharing an id end up with the last one's fields.
                for (AndroidContact contact : contacts) {
                    Map<String, Object> jo = new HashMap<String, Object>();
                    jo.put("id", contact.getId());
                    jo.put("name", contact.getName());
                    jo.put("phoneNumber", contact.getPhoneNumber());
                    jo.put("phoneNumberLabel", contact.getPhoneNumberLabel());
                    // Only whether a thumbnail exists is stored: a non-blank URI gives true, while
                    // an empty or whitespace-only URI gives false.
                    jo.put("hasPicture", !StringUtils.isBlank(contact.getPictureThumbnailUri()));
                    jo.put("pictureUploadKey", contact.getPictureUploadKey());
                    FirebaseClient.Instance.getFirebaseRef()
                            .child(tableName)
                            .child("sync_for_apple_messages")
                            .child(username)
                            .child(contact.getId())
                            .setValue(jo);
                }
                return null;
            }
        };
        return SingleExecutorService.Instance.submit(callable);
    }
}
