/*
 * Sends SMS through SmsUtils while the DeviceRadio shadow answers for the radio. It checks the
 * sent-box copy, and the retry that switches to a number from the contacts database after a
 * generic failure. It also checks that one failed recipient fails the whole send, that an
 * interrupted send is not reported sent, and how a thread's recipients are looked up. setUp
 * installs the providers and sets the SIM country to "us" so bare numbers normalise with +1.
 */
package com.ixnenex.droidutils.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.device.DeviceRadio;
import standin.device.DeviceStandIns;

/** Sending SMS through the phone and finding the phone's threads, as the sync service does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceRadio.class)
public class SmsSendingTest {

    private Context context;

    @Before
    public void setUp() {
        DeviceStandIns.install();
        context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    /**
     * Builds an unsaved message. The recipients are added to the list that getTo returns, which
     * the sender may later rewrite.
     */
    private static Sms sms(String body, String... to) {
        Sms sms = new Sms();
        sms.setBody(body);
        sms.getTo().addAll(Arrays.asList(to));
        return sms;
    }

    @Test
    public void sentSmsHasItsCopyInTheSentBox() {
        // 400 characters exceed the 160 of a single GSM-7 SMS, so the long body is sent in parts
        // and must still be saved as one whole message.
        char[] longBody = new char[400];
        Arrays.fill(longBody, 'x');
        for (String body : new String[]{"hello", new String(longBody)}) {
            assertTrue(SmsUtils.sendSmsWithRetry(sms(body, "(212) 555-0123")).isSent());

            // The sent box's highest thread id and SMS id identify the newest copy; the SMS id
            // selects it, and the thread id must match the copy's.
            Pair<Long, Long> threadIdSmsId = SmsUtils.getMaxThreadIdSmsIdPair(Sms.SMS_SENT_CONTENT_URI);
            List<Sms> sent = SmsUtils.getSMSList(Sms.SMS_SENT_CONTENT_URI, "_id = ?", new String[]{String.valueOf(threadIdSmsId.second)});
            assertEquals(body, sent.get(0).getBody());
            assertEquals("+12125550123", sent.get(0).getOriginatingAddress());
            assertEquals(String.valueOf(threadIdSmsId.first), sent.get(0).getThreadId());
        }
    }

    @Test
    public void genericFailureIsRetriedWithTheNumberOfTheContactsDatabase() {
        // The first send fails with a generic error. With no contact holding the number, the retry
        // has nothing different to try, so the send fails with that reason.
        DeviceRadio.answerNext(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        SmsSendResult unknown = SmsUtils.sendSmsWithRetry(sms("hi", "2125550123"));
        assertFalse(unknown.isSent());
        assertEquals("SmsManager.RESULT_ERROR_GENERIC_FAILURE", unknown.getReason());

        Uri rawContact = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(rawContact));
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        // The contact stores the number formatted differently from the recipient "2125550123", so
        // the lookup has to match it after normalising.
        phone.put(Phone.NUMBER, "212-555-0123");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        DeviceRadio.answerNext(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        Sms known = sms("hi", "2125550123");
        // After the forced failure, the retry sends to the contact's number: the recipient list is
        // rewritten to +12125550123, and that is the address SmsManager last received.
        assertTrue(SmsUtils.sendSmsWithRetry(known).isSent());
        assertEquals(Arrays.asList("+12125550123"), known.getTo());
        assertEquals("+12125550123", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aFailureToAnyRecipientFailsTheSend() {
        // several sends: a sender that stops waiting too early reads whichever results have come
        for (int i = 0; i < 10; i++) {
            // One answer per recipient, with only the middle one failing. Repeating the send ten
            // times catches a sender that reports before every recipient's result has arrived.
            DeviceRadio.answerNext(Activity.RESULT_OK, SmsManager.RESULT_ERROR_RADIO_OFF, Activity.RESULT_OK);
            SmsSendResult result = SmsUtils.sendSms(sms("hi", "2125550123", "2125550199", "2125550100"));
            assertEquals("SmsManager.RESULT_ERROR_RADIO_OFF", result.getReason());
        }
    }

    @Test
    public void anInterruptedSendIsNotReportedSent() {
        // The interrupt flag is set before the send starts. The send must not report success and
        // must leave the flag set, which Thread.interrupted then clears.
        Thread.currentThread().interrupt();
        assertFalse(SmsUtils.sendSms(sms("hi", "2125550123")).isSent());
        assertTrue(Thread.interrupted());
    }

    @Test
    public void recipientsOfAGroupThread() {
        // The two numbers are written in different formats, and both must come back in E.164.
        long threadId = Telephony.Threads.getOrCreateThreadId(context, new HashSet<>(Arrays.asList("(212) 555-0123", "+1 212 555 0199")));

        List<Recipient> recipients = SmsUtils.getRecipientsByThreadId(threadId);
        assertEquals(2, recipients.size());
        assertEquals(new HashSet<>(Arrays.asList("+12125550123", "+12125550199")),
                new HashSet<>(Arrays.asList(recipients.get(0).getNumber(), recipients.get(1).getNumber())));
        // An id past the created thread has no recipients, and gives an empty list rather than
        // null.
        assertTrue(SmsUtils.getRecipientsByThreadId(threadId + 1).isEmpty());
    }
}
