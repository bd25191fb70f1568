// Stand-in for the device's radio. Robolectric's SmsManager shadow only records what is sent; this
// shadow of SmsManager (a subclass of it, so the records stay) answers each send as the network and
// the platform would: a message gets its copy in the message store (an SMS in the sent box, or the
// failed box on an error; a sent MMS in the MMS sent box), as the platform writes it for an app that
// is not the default SMS app, and every sent PendingIntent fires with the result: Activity.RESULT_OK,
// unless a test queued other results.
// It also plays a received SMS as the device does. Enable it with
// @Config(shadows = DeviceRadio.class) (or shadows=standin.device.DeviceRadio in robolectric.properties).
package standin.device;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(SmsManager.class)
public class DeviceRadio extends ShadowSmsManager {
    private static final Deque<Integer> results = new ArrayDeque<Integer>();

    /** Result codes for the next sends, in order (e.g. SmsManager.RESULT_ERROR_GENERIC_FAILURE). */
    public static synchronized void answerNext(Integer... resultCodes) {
        results.addAll(Arrays.asList(resultCodes));
    }

    private static synchronized int nextResult() {
        return results.isEmpty() ? Activity.RESULT_OK : results.poll();
    }

    @Resetter
    public static synchronized void reset() {
        results.clear();
        ShadowSmsManager.reset();
    }

    /** Parts as the radio sends them: 160 GSM characters (70 otherwise) in one, less when split. */
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        return SmsMessage.fragmentText(text);
    }

    @Implementation
    protected void sendTextMessage(String destinationAddress, String scAddress, String text,
                                   PendingIntent sentIntent, PendingIntent deliveryIntent) {
        super.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        answer(destinationAddress, text, Collections.singletonList(sentIntent));
    }

    @Implementation
    protected void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents);
        answer(destinationAddress, TextUtils.join("", parts), sentIntents);
    }

    /** The platform reads the m-send.req PDU from contentUri; a PDU it can't read fails the send. */
    @Implementation
    protected void sendMultimediaMessage(Context context, Uri contentUri, String locationUrl,
                                         Bundle configOverrides, PendingIntent sentIntent) {
        super.sendMultimediaMessage(context, contentUri, locationUrl, configOverrides, sentIntent);
        int result = nextResult();
        if (result == Activity.RESULT_OK) {
            try {
                storeSentMms(contentUri);
            } catch (IOException | RuntimeException e) {
                result = SmsManager.MMS_ERROR_IO_ERROR;
            }
        }
        fire(result, Collections.singletonList(sentIntent));
    }

    /** The sent copy of a text MMS: in the sent box of its recipients' thread, with its addresses and text. */
    private static void storeSentMms(Uri pduUri) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        SendReq request;
        try (InputStream in = context.getContentResolver().openInputStream(pduUri)) {
            request = (SendReq) new PduParser(in.readAllBytes(), true).parse();
        }
        Set<String> to = new LinkedHashSet<String>();
        for (EncodedStringValue address : request.getTo()) to.add(address.getString());
        ContentValues values = new ContentValues();
        values.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, to));
        values.put("date", request.getDate());
        values.put("ct_t", "application/vnd.wap.multipart.related");
        values.put("m_type", PduHeaders.MESSAGE_TYPE_SEND_REQ);
        values.put("read", 1);
        values.put("seen", 1);
        String id = context.getContentResolver().insert(Telephony.Mms.Sent.CONTENT_URI, values).getLastPathSegment();

        // the sender is the phone itself, which the MMSC fills in
        List<String> addresses = new ArrayList<String>(to);
        addresses.add(0, "insert-address-token");
        for (int i = 0; i < addresses.size(); i++) {
            values = new ContentValues();
            values.put("address", addresses.get(i));
            values.put("type", i == 0 ? PduHeaders.FROM : PduHeaders.TO);
            context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/addr"), values);
        }
        PduBody body = request.getBody();
        for (int i = 0; i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            values = new ContentValues();
            values.put("ct", new String(part.getContentType()));
            values.put("text", new String(part.getData(), CharacterSets.getMimeName(part.getCharset())));
            context.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), values);
        }
    }

    private static void answer(String address, String body, List<PendingIntent> sentIntents) {
        int result = nextResult();
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", result == Activity.RESULT_OK ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED);
        values.put("read", 1);
        values.put("seen", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        fire(result, sentIntents);
    }

    private static void fire(int result, List<PendingIntent> sentIntents) {
        if (sentIntents == null) return;
        for (PendingIntent sentIntent : sentIntents) {
            try {
                if (sentIntent != null) sentIntent.send(RuntimeEnvironment.getApplication(), result, null);
            } catch (PendingIntent.CanceledException e) {
                // the sender no longer waits for it
            }
        }
    }

    /**
     * Plays an SMS that the phone receives: its row in the inbox, then the SMS_RECEIVED broadcast
     * with the message as a GSM SMS-DELIVER PDU.
     */
    public static void receiveSms(String from, String body, long date) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", date);
        context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);

        SmsMessage.SubmitPdu pdu = SmsMessage.getSmsPdu(SmsManager.getDefaultSmsSubscriptionId(),
                SmsManager.STATUS_ON_ICC_UNREAD, null, from, body, date);
        byte[] sc = pdu.encodedScAddress == null ? new byte[]{0} : pdu.encodedScAddress;
        byte[] bytes = Arrays.copyOf(sc, sc.length + pdu.encodedMessage.length);
        System.arraycopy(pdu.encodedMessage, 0, bytes, sc.length, pdu.encodedMessage.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{bytes});
        intent.putExtra("format", SmsMessage.FORMAT_3GPP);
        context.sendBroadcast(intent);
    }
}
