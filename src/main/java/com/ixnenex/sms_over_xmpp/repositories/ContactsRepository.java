/*
 * Contract for storing and deleting address-book contacts asynchronously, with each call returning
 * a Future.
 */
package com.ixnenex.sms_over_xmpp.repositories;

import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseContactsRepository;

import java.util.List;
import java.util.concurrent.Future;

public interface ContactsRepository {

  /**
   * Created once when the interface initializes, so every caller of Instance shares this
   * Firebase-backed implementation.
   */
  ContactsRepository Instance = new FirebaseContactsRepository();

  Future deleteContacts(String domain, String userName);

  Future saveContactsWithEmailAddresses(List<AndroidContact> contactsWithEmailAddresses);

  Future saveContactsWithPhoneNumbers(List<AndroidContact> contactsWithPhoneNumbers);
}
