/*
 * Tests how SMS addresses and the phone's own number are normalised, how MMS goes out through
 * SmsManager and lands in the sent box, the unread-MMS cutoff, and the states at which
 * DisconnectWifi drops wifi. Each test starts from providers installed by DeviceStandIns and runs
 * with the DeviceRadio shadow. setUp sets the SIM country to "us" so numbers without a country
 * code are read as US numbers.
 */
package com.ixnenex.droidutils.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.IWifiManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.phone.mms.klinker.DisconnectWifi;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.DeviceRadio;
import standin.device.DeviceStandIns;

/** Phone numbers as the app reads them, and MMS sending. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceRadio.class)
public class PhoneRulesTest {

    private Context context;

    @Before
    public void setUp() {
        DeviceStandIns.install();
        context = RuntimeEnvironment.getApplication();
        // With the country "us", "(212) 555-0123" reads as +1 212 555 0123, while "+44 ..." keeps
        // its own code.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    /**
     * Inserts an inbox SMS (type 1) with a fixed date; only the address matters to the test.
     */
    private void insertSms(String address) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", "hi from " + address);
        values.put("date", 1000);
        values.put("type", 1);
        context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    @Test
    public void storedAddressesAreNormalized() {
        // a valid number of the SIM's country or with its country code: E.164; a short code: its
        // digits; an alphanumeric sender: as it is
        for (String address : new String[]{"(212) 555-0123", "+44 20 7946 0958", "123-45", " AMAZON "}) {
            insertSms(address);
        }
        List<String> addresses = new ArrayList<>();
        // Sorting by "_id ASC" keeps insertion order, so the results line up with the input list.
        for (Sms sms : SmsUtils.getSMSList(Telephony.Sms.CONTENT_URI, null, null, "_id ASC")) {
            addresses.add(sms.getOriginatingAddress());
        }
        // Traced: "(212) 555-0123" becomes +12125550123, "+44 20 7946 0958" becomes +442079460958,
        // the short code "123-45" keeps only its digits 12345, and " AMAZON " is trimmed.
        assertEquals(Arrays.asList("+12125550123", "+442079460958", "12345", "AMAZON"), addresses);

        // the phone's own number, when no MMS settings name it
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("212-555-0100");
        // The line-1 number "212-555-0100" is normalised with the US code to +12125550100.
        assertEquals("+12125550100", SyncProvider.getCurrentPhoneNumber());
    }

    @Test
    public void mmsGoesThroughSmsManagerToTheCarriersMmsc() {
        // The MMSC set here is what sendSms must hand to SmsManager as the location URL.
        MMSApnSettings.Instance.setMMSC("http://mmsc.carrier.test/mms");
        Sms sms = new Sms();
        sms.setMms(true);
        sms.setBody("group hello");
        sms.getTo().addAll(Arrays.asList("(212) 555-0123", "(212) 555-0199"));

        SmsSendResult sent = SmsUtils.sendSms(sms);
        assertTrue(sent.getReason(), sent.isSent());
        assertEquals("http://mmsc.carrier.test/mms", shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams().getLocationUrl());
        // one message to the whole group, as the radio read it from the PDU
        List<Sms> sentBox = SmsUtils.getSMSList(Telephony.Mms.Sent.CONTENT_URI, null, null, null, true);
        // A group MMS is stored as one message rather than one per recipient, with its body and
        // both recipients normalised to E.164.
        assertEquals(1, sentBox.size());
        assertEquals("group hello", sentBox.get(0).getBody());
        assertEquals(Arrays.asList("+12125550123", "+12125550199"), sentBox.get(0).getTo());

        // The radio's next answer is an HTTP failure. The reported reason is the constant's name,
        // prefixed with "SmsManager.".
        DeviceRadio.answerNext(SmsManager.MMS_ERROR_HTTP_FAILURE);
        SmsSendResult failed = SmsUtils.sendSms(sms);
        assertFalse(failed.isSent());
        assertEquals("SmsManager.MMS_ERROR_HTTP_FAILURE", failed.getReason());
    }

    @Test
    public void unreadMmsIsNewerThanAMillisecondCutoff() {
        // Empty values insert an inbox MMS with the provider's defaults, which the test expects to
        // count as unread and newer than the cutoff.
        context.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, new ContentValues());
        // The cutoff is in milliseconds: 24 × 3600 × 1000 = 86,400,000 ms before now.
        long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L;
        assertEquals(1, SmsUtils.getUnreadSmsList(dayAgo).size());
        assertEquals(1, SmsUtils.getTotalUnreadSmsCount(dayAgo));
    }

    @Test
    public void wifiStaysWhileScanningOnly() {
        final List<SupplicantState> disconnectedAt = new ArrayList<>();
        // The real manager's internal service is reused so the recording subclasses can be
        // constructed.
        Object service = ReflectionHelpers.getField(context.getSystemService(Context.WIFI_SERVICE), "mService");
        for (final SupplicantState state : new SupplicantState[]{SupplicantState.SCANNING, SupplicantState.COMPLETED}) {
            // Each subclass records the supplicant state it was made for when disconnect is
            // called, and returns true from the list's add.
            final WifiManager wifi = new WifiManager(context, (IWifiManager) service, null) {
                @Override
                public boolean disconnect() {
                    return disconnectedAt.add(state);
                }
            };
            // The wrapper hands the recording WifiManager back for any service name, so the
            // receiver can only reach that instance.
            new DisconnectWifi().onReceive(new ContextWrapper(context) {
                @Override
                public Object getSystemService(String name) {
                    return wifi;
                }
            }, new Intent().putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state));
        }
        // Only COMPLETED caused a disconnect: while the radio is only scanning, wifi is left
        // alone.
        assertEquals(Arrays.asList(SupplicantState.COMPLETED), disconnectedAt);
    }
}
