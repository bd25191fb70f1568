package com.ixnenex.sms_over_xmpp.repositories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.phone.Sms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;

import standin.StandIns;
import standin.TestApp;

/**
 * The storage that the flavour with is_client_xmpp false uses, called as its sync and send jobs call
 * it: the id mappings on the phone, messages filed under their conversation, and contacts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class OtherFlavourStorageTest {
    private static final String APP = "sync_for_apple_messages";

    @Test
    public void sentMessageIsFiledUnderTheTaskIdAndGetsItsStatus() throws Exception {
        TestApp.start();
        // nanoTime in base 36 gives each run a distinct user, so data left by another run is never
        // read.
        String name = "of" + Long.toString(System.nanoTime(), 36);
        MDRSAuthPreferences.Instance.setUserName(name);

        // SyncService after a send: the phone's sms id 41 stands for the gateway's task t1
        KeyMappingRepository.Instance.saveMapping("41", "t1").get();
        // A second mapping for the same id leaves the first in place: 41 still maps to t1, as the
        // next line checks.
        KeyMappingRepository.Instance.saveMapping("41", "t2").get();
        assertEquals("t1", KeyMappingRepository.Instance.getMappedId("41").get());
        // An id that has no mapping yields null rather than failing.
        assertNull(KeyMappingRepository.Instance.getMappedId("40").get());

        // SyncProvider then files the phone's copy under the mapped id
        Sms sms = new Sms("+13105550100", "hello");
        sms.setThreadId("3");
        // The message takes the mapped task id as its own id, so it is filed under thread 3 and t1
        // rather than under 41.
        sms.setId(KeyMappingRepository.Instance.getMappedId("41").get());
        MessageRepository.Instance.saveConversationMessage(APP, name, sms).get();
        String message = "messages/" + APP + "/" + name + "/3/t1";
        StandIns.awaitFirebase(message + "/body", "hello", 10);

        // The update is addressed by thread and message id; once statusDetails arrives, the body
        // must be unchanged and status must be the number 3.
        MessageRepository.Instance.updateMessageStatus("3", "t1", 3, "no signal").get();
        StandIns.awaitFirebase(message + "/statusDetails", "no signal", 10);
        // firebaseGet returns JSON text, hence the quoted string for body and the bare 3 for
        // status.
        assertEquals("\"hello\"", StandIns.firebaseGet(message + "/body"));
        assertEquals("3", StandIns.firebaseGet(message + "/status"));
    }

    @Test
    public void contactsAreSavedPerUserAndDeleted() throws Exception {
        TestApp.start();
        String name = "oc" + Long.toString(System.nanoTime(), 36);
        MDRSAuthPreferences.Instance.setUserName(name);
        AndroidContact contact = new AndroidContact();
        contact.setId("c1");
        contact.setName("Ann");
        contact.setPhoneNumber("+13105550100");
        // Setting a thumbnail URI is what makes the saved record carry hasPicture true.
        contact.setPictureThumbnailUri("content://com.android.contacts/contacts/1/photo");

        ContactsRepository.Instance.saveContactsWithPhoneNumbers(Collections.singletonList(contact)).get();
        String saved = StandIns.awaitFirebase("phone_number_contacts/" + APP + "/" + name + "/c1", "Ann", 10);
        assertEquals(true, saved.contains("\"hasPicture\":true") && saved.contains("\"phoneNumber\":\"+13105550100\""));

        ContactsRepository.Instance.saveContactsWithEmailAddresses(Collections.singletonList(contact)).get();
        StandIns.awaitFirebase("email_contacts/" + APP + "/" + name + "/c1", "Ann", 10);

        // Awaiting "null" on both per-user nodes waits until each one reads as empty.
        ContactsRepository.Instance.deleteContacts(APP, name).get();
        StandIns.awaitFirebase("phone_number_contacts/" + APP + "/" + name, "null", 10);
        StandIns.awaitFirebase("email_contacts/" + APP + "/" + name, "null", 10);
    }
}
