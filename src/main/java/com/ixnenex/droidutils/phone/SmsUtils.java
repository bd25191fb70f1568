/*
 * Reads, sends and records SMS and MMS messages through the Android telephony APIs and the
 * system's sms, mms and mms-sms content providers. parse turns incoming broadcast intents into Sms
 * objects. sendSms hands MMS to MmsUtils with carrier settings from MMSApnSettings, and sends
 * plain text through SmsManager, blocking until every per-part sent broadcast has arrived. The
 * query methods read rows through the application's ContentResolver and convert each one with
 * getSmsFromCursor, which fills MMS bodies and addresses from the part and addr tables.
 * getAllConversations combines these per thread and resolves recipients through canonical
 * addresses and the contacts database, and most query methods log failures and return null or what
 * they collected rather than throwing.
 */
package com.ixnenex.droidutils.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Pair;

import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.common.io.ByteStreams;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.BitmapUtils;
import com.ixnenex.droidutils.LongUtils;
import com.ixnenex.droidutils.StreamUtil;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.db.CursorUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.droidutils.phone.mms.klinker.MMSMessage;
import com.ixnenex.droidutils.phone.mms.klinker.Settings;
import com.ixnenex.droidutils.threading.ThreadUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stateless static helpers; every provider access goes through AppDelegateBase's application
 * context or content resolver, so that delegate must be initialised before any method here runs.
 */
public class SmsUtils {

    private static final Logger logger = AppDelegateBase.getInstance().getLogger(SmsUtils.class.getSimpleName());
    private final static Random RANDOM = new Random();
    /**
     * An intent with this action carries plain "from" and "body" string extras instead of PDUs,
     * and parse builds a single Sms from them.
     */
    public static final String TEST_SMS_RECEIVED = "com.mdrsoftware.intents.testsmsreceived";

    /**
     * Returns one Sms for the test action, otherwise one Sms per PDU with body, sender and
     * timestamp. When the "pdus" extra is missing it logs and returns null rather than an empty
     * list, so callers must check for null.
     */
    public static List<Sms> parse(Intent smsIntent) {
        List<Sms> smsList = new ArrayList<Sms>();
        if (smsIntent.getAction().equals(TEST_SMS_RECEIVED)) {
            String from = smsIntent.getStringExtra("from");
            String body = smsIntent.getStringExtra("body");
            Sms sms = new Sms(from, body);
            smsList.add(sms);
        } else {
            // "pdus" is the standard extra of SMS-received broadcasts and holds an array of byte
            // arrays, one per PDU.
            Object[] pdus = (Object[]) smsIntent.getSerializableExtra("pdus");
            if (pdus == null) {
                logger.e(new Exception("No pdus provided in smsIntent"));
                return null;
            }
            SmsMessage[] smsMessages = parsePdus(pdus);
            // A long message arrives as several PDUs; each becomes its own Sms here and nothing
            // joins the parts back together.
            for (int i = 0; i < smsMessages.length; i++) {
                SmsMessage smsMessage = smsMessages[i];
                Sms sms = new Sms();
                sms.setBody(smsMessage.getMessageBody());
                sms.setOriginatingAddress(smsMessage.getOriginatingAddress());
                sms.setDate(smsMessage.getTimestampMillis());
                smsList.add(sms);
            }
        }

        return smsList;
    }

    /**
     * Casts each element to byte[] and decodes it with SmsMessage.createFromPdu, keeping input
     * order and length. An element that is not a byte array throws ClassCastException.
     */
    private static SmsMessage[] parsePdus(Object[] arrPdus) {
        // getting SMS information from PDU
        byte[][] pduObjs = new byte[arrPdus.length][];
        for (int i = 0; i < arrPdus.length; i++) {
            pduObjs[i] = (byte[]) arrPdus[i];
        }

        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage
                    .createFromPdu(pdus[i]);
        }
        return msgs;
    }

    /**
     * Sends once. Only when a plain SMS fails with the generic-failure reason does it swap each
     * recipient for its contacts-database number and resend, then resend once more after
     * ThreadUtils.sleep(5) if the same reason returns. Recipients with no contacts-database match
     * are dropped from the retry list.
     */
    public static SmsSendResult sendSmsWithRetry(Sms sms) {
        SmsSendResult result = sendSms(sms);
        if (!result.isSent()) {
            String reason = result.getReason();
            // The compared text is exactly the reason string that sendSms's receiver writes for
            // RESULT_ERROR_GENERIC_FAILURE; renaming either one silently disables this retry.
            if (!StringUtils.isBlank(reason) && reason.equalsIgnoreCase("SmsManager.RESULT_ERROR_GENERIC_FAILURE")
                    && !sms.isMms()) {
                logger.d("generic error, retrying from contactsdb. and sleeping 20 secs before");
                List<String> toList = new ArrayList<String>();
                for (String to : sms.getTo()) {
                    String contactsDBPhoneNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(to);
                    if (!StringUtils.isBlank(contactsDBPhoneNumber)) {
                        toList.add(contactsDBPhoneNumber);
                    }
                }

                // When no recipient resolves, the recipients stay untouched and the first failed
                // result is returned.
                if (toList.size() > 0) {
                    // Clearing and refilling mutates the caller's Sms, so after return its
                    // recipient list holds the contacts-database numbers.
                    sms.getTo().clear();
                    sms.getTo().addAll(toList);
                    result = sendSms(sms);
                    if (!result.isSent() && result.getReason() != null && result.getReason().equals("SmsManager.RESULT_ERROR_GENERIC_FAILURE")) {
                        ThreadUtils.sleep(5);
                        result = sendSms(sms);
                    }
                } else {
                    logger.d("no phonenumbers found in contactsdb, failing..");
                }
                // Only failures on this retry path are logged as exceptions here; other failed
                // results are returned without logging.
                if (!result.isSent()) {
                    logger.e(new Exception(result.getReason()));
                }
            }
        }
        return result;
    }

    /**
     * Private action for the sent callbacks; the PendingIntents built in sendSms and the
     * receiver's IntentFilter must use the same string.
     */
    private static final String SMS_SENT_INTENT_ACTION = "com.mdrsoftware.intents.sms_sent";

    /**
     * Throws RuntimeException on an empty recipient list. MMS without known APN settings fails at
     * once with a user-facing reason; otherwise MmsUtils.sendMMS does the work. Plain SMS blocks
     * the calling thread for up to 60 seconds while per-part results arrive, and success means
     * every part for every recipient reported RESULT_OK.
     */
    public static SmsSendResult sendSms(Sms sms) {
        SmsSendResult result;
        if (sms.getTo().size() == 0) {
            throw new RuntimeException("No to list");
        }
        if (sms.isMms()) {
            if (MMSApnSettings.Instance.isEmpty()) {
                result = new SmsSendResult();
                result.setSent(false);
                result.setReason("We were unable to automatically determine MMS Settings for your carrier. You can enter your MMS Settings manually in the app by going to Settings -> MMS Settings screen. Please contact us for more information.");
            } else {
                MMSMessage mms = new MMSMessage();
                // One recipient goes through setAddress, several through setAddresses; each number
                // is first normalized with PhoneNumberUtils.normalizeNumber.
                if (sms.getTo().size() == 1) {
                    String number = PhoneNumberUtils.normalizeNumber(sms.getTo().get(0));
                    mms.setAddress(number);
                } else {
                    List<String> normalizedNumbers = new ArrayList<String>();
                    for (String number : sms.getTo()) {
                        normalizedNumbers.add(PhoneNumberUtils.normalizeNumber(number));
                    }
                    mms.setAddresses(normalizedNumbers.toArray(new String[0]));
                }
                mms.setText(sms.getBody());
                // Delivery reports and splitting are off, the group flag is set only for more than
                // one recipient, and MMSC, proxy and port come from MMSApnSettings.Instance, with
                // the port converted to a string.
                Settings mmsSettings = new Settings();
                mmsSettings.setDeliveryReports(false);
                mmsSettings.setMmsc(MMSApnSettings.Instance.getMMSC());
                mmsSettings.setPort(String.valueOf(MMSApnSettings.Instance.getProxyPort()));
                mmsSettings.setGroup(sms.getTo().size() > 1);
                mmsSettings.setProxy(MMSApnSettings.Instance.getProxy());
                mmsSettings.setSplit(false);
                mms.setMmsSettings(mmsSettings);
                // The MMS result is returned as MmsUtils gives it: no waiting for callbacks and no
                // sent-box insert on this path.
                result = MmsUtils.sendMMS(mms);
            }
        } else {
            //sms 
            final Context context = AppDelegateBase.getInstance().getApplicationContext();
            SmsManager smsManager = SmsManager.getDefault();
            String body = sms.getBody();
            // divideMessage splits a long body into carrier-sized parts. One sent callback is
            // expected per part and recipient, and the latch counts those down.
            final ArrayList<String> parts = smsManager.divideMessage(body);
            // Example: a body split into 3 parts sent to 2 recipients gives 6 operations, so the
            // latch starts at 6 and result indices run 0 to 5.
            final int operationCount = parts.size() * sms.getTo().size();
            final CountDownLatch countDownLatch = new CountDownLatch(operationCount);
            // Slots are written by the receiver on the handler thread and read here after await;
            // the latch's countDown and await order those writes before the reads, so the values
            // are visible.
            final SmsSendResult[] operationResults = new SmsSendResult[operationCount];
            final ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>(operationCount);

            //create a sent pending intent per message part and recipient
            for (int i = 0; i < operationResults.length; i++) {
                // Each part of each recipient needs a distinct request code.
                // PendingIntent.getBroadcast treats intents that differ only in extras as equal and
                // would hand back the first one, so every callback would report index 0.
                Intent sentIntent = new Intent(SMS_SENT_INTENT_ACTION);
                sentIntent.putExtra("operationResultsIndex", i);
                // Request code and the "operationResultsIndex" extra are both the index i, so the
                // receiver can map a callback straight back to its slot.
                PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, i, sentIntent, 0);
                pendingIntents.add(sentPendingIntent);
            }

            // The receiver runs on its own HandlerThread so callbacks can be delivered while this
            // thread blocks in await; on the waiting thread's own looper they would not run until
            // the timeout.
            final HandlerThread handlerThread = new HandlerThread("sentBroadcastReceiverThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A callback without the index throws instead of counting down, so the latch
                    // cannot reach zero on such input.
                    int operationResultIndex = intent.getIntExtra("operationResultsIndex", -1);
                    if (operationResultIndex == -1) throw new RuntimeException("operationResultsIndex came empty to sentBroadcastReceiver");

                    // getResultCode is the code attached when the PendingIntent fired. Each known
                    // SmsManager error becomes a reason of the form "SmsManager.<constant>", which
                    // sendSmsWithRetry matches by text; unrecognised codes become
                    // "SmsManager.UNKNOWN".
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            operationResults[operationResultIndex] = new SmsSendResult(true);
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_GENERIC_FAILURE");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_NO_SERVICE");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_NULL_PDU");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_RADIO_OFF");
                            break;
                        case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_LIMIT_EXCEEDED");
                            break;
                        case SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE");
                            break;
                        default:
                            operationResults[operationResultIndex] = new SmsSendResult(false, "SmsManager.UNKNOWN");
                    }
                    // Counted down whatever the outcome, so await returns once every part has
                    // reported, whether it succeeded or failed.
                    countDownLatch.countDown();
                }
            };

            // Registering before any send ensures early callbacks find the receiver.
            context.registerReceiver(sentBroadcastReceiver, new IntentFilter(SMS_SENT_INTENT_ACTION), null, handler);

            try {
                // Offset into pendingIntents for the current recipient; with 3 parts, the first
                // recipient takes indices 0 to 2, the second 3 to 5.
                int firstPart = 0;
                for (String pn : sms.getTo()) {
                    // Each recipient gets its own pending intents. A single-part body goes through
                    // sendTextMessage with the recipient's one pending intent.
                    ArrayList<PendingIntent> partIntents = new ArrayList<PendingIntent>(pendingIntents.subList(firstPart, firstPart + parts.size()));
                    firstPart += parts.size();
                    if (parts.size() > 1) {
                        smsManager.sendMultipartTextMessage(pn, null, parts, partIntents, null);
                    } else {
                        smsManager.sendTextMessage(pn, null, body, partIntents.get(0), null);
                    }
                }

                //wait countDownLatch
                if (!countDownLatch.await(60, TimeUnit.SECONDS)) {
                    result = new SmsSendResult(false, "Sending message has timed out.. No response in 60 seconds.");
                    return result;
                }
            } catch (InterruptedException e) {
                // Not every callback has arrived, so the outcome is unknown.
                Thread.currentThread().interrupt();
                result = new SmsSendResult(false, e.toString());
                return result;
            } catch (Exception e) {
                result = new SmsSendResult(false, e.toString());
                return result;
            } finally {
                //unregister receiver and stop handlerThread
                context.unregisterReceiver(sentBroadcastReceiver);
                handlerThread.quit();
            }

            //find the first failed operation result
            SmsSendResult failedOperationResult = null;
            // Reports the first failing part in recipient and part order; a single failed part
            // fails the whole message.
            for (SmsSendResult result1 : operationResults) {
                // With one callback per index, every slot has been assigned once the latch reaches
                // zero, so no slot is null here.
                if (!result1.isSent()) {
                    failedOperationResult = result1;
                    break;
                }
            }

            if (failedOperationResult == null) {
                result = new SmsSendResult(true);

                // From KitKat on, the system's default SMS app records sent messages in the
                // provider, so the explicit insert is limited to older releases.
                boolean pre4Kitkat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

                //insert 2 sent box, only before KitKat
                if(pre4Kitkat) insert2SentBox(sms);

                return result;
            }

            result = failedOperationResult;
        }

        return result;
    }

    public static void insert2SentBox(Sms sms) {
        String to = StringUtils.Csv(sms.getTo());
        ContentValues values = new ContentValues();
        values.put("address", to);
        values.put("body", sms.getBody());
        values.put("date", sms.getDate());
        AppDelegateBase.getInstance().getApplicationContext().getContentResolver().insert(
                Uri.parse("content://sms/sent"), values);
    }

    /**
     * The single projection string "MAX(_id) as _id, thread_id" is spliced into the provider's SQL
     * and yields one aggregate row. The pair is (thread id, message id), in that order; null comes
     * back when there is no row or the query throws.
     */
    public static Pair<Long, Long> getMaxThreadIdSmsIdPair(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = AppDelegateBase.getInstance().getContentResolver().query(uri, new String[]{
                    "MAX(_id) as _id, thread_id"
            }, null, null, null);
            Pair<Long, Long> pair = null;
            if (cursor.moveToNext()) {
                long id = CursorUtil.GetLong(cursor, "_id");
                long threadId = CursorUtil.GetLong(cursor, "thread_id");
                pair = new Pair<Long, Long>(threadId, id);
            }
            return pair;
        } catch (Exception e) {
            logger.e(e);
            return null;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
    }

    /**
     * Same as the full overload with no sort order and SMS row handling.
     */
    public static List<Sms> getSMSList(Uri uri, String selection, String[] selectionArgs) {
        return getSMSList(uri, selection, selectionArgs, null);
    }
    
    public static List<Sms> getSMSList(Uri uri, String selection, String[] selectionArgs, String orderBy) {
        return getSMSList(uri, selection, selectionArgs, orderBy, false);
    }

    /**
     * Queries all columns and converts each row with getSmsFromCursor. MMS dates are stored in
     * seconds and multiplied by 1000 here to match SMS milliseconds, so a stored 1,234 becomes
     * 1,234,000. On failure, the rows read so far are returned.
     */
    public static List<Sms> getSMSList(Uri uri, String selection, String[] selectionArgs, String orderBy, boolean mms) {
        List<Sms> smsList = new ArrayList<Sms>();
        Cursor cursor = null;
        try {
            cursor = AppDelegateBase.getInstance().getContentResolver().query(uri, null, selection, selectionArgs, orderBy);
            while (cursor.moveToNext()) {
                Sms sms = getSmsFromCursor(cursor, mms);
                if (mms) {
                    sms.setDate(sms.getDate() * 1000);
                }
                smsList.add(sms);
            }
        } catch (Exception e) {
            logger.e(e);
            return smsList;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return smsList;
    }

    /**
     * Returns thread ids from the simple conversations view, newest first, as strings;
     * sinceUtcDate is compared directly with the date column without any unit conversion.
     */
    public static List<String> getConversationIds(long sinceUtcDate) {
        List<String> conversationIds = new ArrayList<String>();
        Cursor cursor = null;
        try {
            Uri contentUri = Uri.parse("content://mms-sms/conversations?simple=true");
            cursor = AppDelegateBase.getInstance().getContentResolver().query(contentUri,
                    new String[]{
                            "*"
                    },
                    "date > ?",
                    new String[]{String.valueOf(sinceUtcDate)},
                    "date DESC");

            while (cursor.moveToNext()) {
                // In the simple conversations view, _id is the thread id.
                Long conversationId = CursorUtil.GetLong(cursor, BaseColumns._ID);
                conversationIds.add(String.valueOf(conversationId));
            }
        } catch (Exception e) {
            logger.e(e);
            return conversationIds;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        return conversationIds;
    }

    /**
     * Runs three queries for one thread: SMS of type 1 or 2, MMS inbox and MMS sent. The LIMIT
     * applies to each query separately, so up to three times maxSmsCount messages come back. The
     * list is not re-sorted: SMS first, then MMS inbox, then MMS sent.
     */
    public static List<Sms> getSmsListByThreadId(String threadId, long sinceUtcDate, int maxSmsCount) {
        List<Sms> allSms = new ArrayList<Sms>();
        try {
            Uri smsUri = Uri.parse("content://sms");
            Uri mmsInboxUri = Uri.parse("content://mms/inbox");
            Uri mmsSentUri = Uri.parse("content://mms/sent");

            // MMS dates are in seconds; integer division truncates, so 1,500,999 ms becomes 1,500
            // s.
            long sinceMmsUtcDate = sinceUtcDate / 1000;
            String smsTypesCsv = StringUtils.Csv(new Integer[]{1, 2});
            // The provider appends the sort order to its SQL, so the trailing LIMIT takes effect;
            // maxSmsCount 50 gives "date DESC LIMIT 50".
            String orderBy = String.format("date DESC LIMIT %s", maxSmsCount);
            String smsQuery = String.format("type IN (%s) AND thread_id=? AND date > ?", smsTypesCsv);
            String mmsQuery = "thread_id=? AND date > ?";

            List<Sms> smsList = getSMSList(smsUri, smsQuery, new String[]{threadId, String.valueOf(sinceUtcDate)}, orderBy);
            List<Sms> mmsInboxList = getSMSList(mmsInboxUri, mmsQuery, new String[]{threadId, String.valueOf(sinceMmsUtcDate)}, orderBy, true);
            List<Sms> mmsSentList = getSMSList(mmsSentUri, mmsQuery, new String[]{threadId, String.valueOf(sinceMmsUtcDate)}, orderBy, true);

            allSms.addAll(smsList);
            // MMS from the inbox and sent URIs get type 1 and 2, the same values the SMS query
            // selects, and are flagged as MMS so callers can tell them apart.
            for (Sms mms : mmsInboxList) {
                mms.setType(1);
                mms.setMms(true);
                allSms.add(mms);
            }
            for (Sms mms : mmsSentList) {
                mms.setType(2);
                mms.setMms(true);
                allSms.add(mms);
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return allSms;
    }

    /**
     * Selects inbox SMS and MMS newer than sinceUtcDate with no condition on the read column; each
     * Sms carries its own read flag. The two lists are merged and sorted newest first.
     */
    public static List<Sms> getUnreadSmsList(long sinceUtcDate) {
        Uri smsInboxUri = Uri.parse("content://sms/inbox");
        Uri mmsInboxUri = Uri.parse("content://mms/inbox");

        List<Sms> allSms = new ArrayList<Sms>();
        List<Sms> smsList = getSMSList(smsInboxUri, "date > ?", new String[]{String.valueOf(sinceUtcDate)}, "date DESC", false);
        // MMS rows store dates in seconds.
        List<Sms> mmsList = getSMSList(mmsInboxUri, "date > ?", new String[]{String.valueOf(sinceUtcDate / 1000)}, "date DESC", true);
        allSms.addAll(smsList);
        allSms.addAll(mmsList);
        Collections.sort(allSms, new Comparator<Sms>() {
            @Override
            public int compare(Sms lhs, Sms rhs) {
                // Passing rhs before lhs reverses the natural order, giving descending dates.
                return LongUtils.compare(rhs.getDate(), lhs.getDate());
            }
        });

        return allSms;
    }

    /**
     * Adds the count(_id) of rows with read = 0 from the SMS inbox and the MMS inbox. If the MMS
     * query throws, the SMS count already added is still returned.
     */
    public static int getTotalUnreadSmsCount(long sinceUtcDate) {
        int unreadCount = 0;
        Uri smsInboxUri = Uri.parse("content://sms/inbox");
        Uri mmsInboxUri = Uri.parse("content://mms/inbox");

        String[] projection = new String[] {
                "count(" + BaseColumns._ID + ")"
        };

        // sinceUtcDate is concatenated into the SQL as a plain number of milliseconds.
        String selection = "read = 0 AND date > " + sinceUtcDate;
        ContentResolver cr = AppDelegateBase.getInstance().getContentResolver();

        Cursor cursor = null;
        try {
            cursor = cr.query(smsInboxUri, projection, selection, null, null);
            if (cursor.moveToNext()) {
                unreadCount += cursor.getInt(0);
            }

            // The first cursor is closed before the variable is reused; finally closes only the
            // second.
            CursorUtil.CloseQuitely(cursor);

            // MMS rows store dates in seconds.
            cursor = cr.query(mmsInboxUri, projection, "read = 0 AND date > ?", new String[]{String.valueOf(sinceUtcDate / 1000)}, null);
            if (cursor.moveToNext()) {
                unreadCount += cursor.getInt(0);
            }
        } catch (Exception e) {
            logger.e(e);
            return unreadCount;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return unreadCount;
    }

    /**
     * Fills id, thread id, date, address and read flag from any row, then MMS parts and addresses
     * or the SMS-only columns. For MMS, populateMMSAddresses can replace the address with the raw
     * FROM address from the addr table.
     */
    private static Sms getSmsFromCursor(Cursor cursor, boolean mms) {
        Sms sms = new Sms();
        long id = CursorUtil.GetLong(cursor, BaseColumns._ID);
        long threadId = CursorUtil.GetLong(cursor, "thread_id");
        sms.setId(String.valueOf(id));
        sms.setThreadId(String.valueOf(threadId));
        {
            sms.setDate(CursorUtil.GetLong(cursor, "date"));
            String address = CursorUtil.GetString(cursor, "address");
            // A contacts-database number is preferred; otherwise the raw address is normalized
            // with PhoneNumberUtils.
            String contactsDBAddress = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(address);
            if (!StringUtils.isBlank(contactsDBAddress)) {
                address = contactsDBAddress;
            } else {
                address = PhoneNumberUtils.normalizeNumber(address);
            }
            sms.setOriginatingAddress(address);
            // Only a value of exactly 1 counts as read.
            sms.setRead(CursorUtil.GetInt(cursor, "read") == 1);
        }

        if (mms) {
            {
                // Each MMS row costs two more queries plus a stream read per text or image part,
                // so a list of n MMS issues at least 2n extra queries.
                populateMMSParts(sms, sms.getId());
                populateMMSAddresses(sms, sms.getId());
            }
        } else {
            // SMS-only columns; MMS rows keep the Sms defaults for status, type, error code and
            // seen.
            sms.setStatus(CursorUtil.GetInt(cursor, "status"));
            sms.setType(CursorUtil.GetInt(cursor, "type"));
            sms.setBody(CursorUtil.GetString(cursor, "body"));
            sms.setErrorCode(CursorUtil.GetInt(cursor, "error_code"));
            sms.setSeen(CursorUtil.GetInt(cursor, "seen") == 1);
        }

        return sms;
    }

    /**
     * Walks the parts of message mid in cursor order. Text parts are appended to the body with no
     * separator, read from the part stream when _data is set and from the text column otherwise.
     * Image parts of the listed types are downscaled and attached; other content types are
     * ignored. On failure the parts handled so far are kept.
     */
    private static void populateMMSParts(Sms sms, String mmsId) {
        Cursor mmsCursor = null;
        try {
            Uri uri = Uri.parse("content://mms/part");
            mmsCursor = AppDelegateBase.getInstance().getContentResolver().query(uri, null, "mid=?", new String[]{mmsId}, null);

            while (mmsCursor.moveToNext()) {
                String partId = mmsCursor.getString(mmsCursor.getColumnIndex("_id"));
                String type = mmsCursor.getString(mmsCursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String data = mmsCursor.getString(mmsCursor.getColumnIndex("_data"));
                    String body;
                    if (!StringUtils.isBlank(data)) {
                        body = getMmsText(partId);
                    } else {
                        body = mmsCursor.getString(mmsCursor.getColumnIndex("text"));
                    }
                    sms.setBody((sms.getBody() != null ? sms.getBody() : "") + body);
                } else if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
                        "image/gif".equals(type) || "image/jpg".equals(type) ||
                        "image/png".equals(type)) {
                    byte[] bytes = getMmsImage(partId);
                    if (bytes != null) {
                        SmsAttachment attachment = new SmsAttachment();
                        // A fresh random UUID is made on each load, so the same image gets a
                        // different attachment id every time it is read.
                        attachment.setId(UUID.randomUUID().toString());
                        attachment.setContentType(type);
                        attachment.setContent(bytes);
                        sms.getAttachments().add(attachment);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(mmsCursor);
        }
    }

    /**
     * Reads the addr rows of one MMS and skips blank addresses and the placeholder token. FROM
     * sets the originating address as stored, without normalization; TO, CC and type 121 are
     * normalized and appended to the recipient list, so calling this twice on one Sms duplicates
     * recipients.
     */
    private static void populateMMSAddresses(Sms sms, String mmsId) {
        Cursor cursor = null;
        try {
            // The URI already names the message, and the msg_id selection applies the same filter
            // again.
            Uri mmsUri = Uri.parse("content://mms/" + mmsId + "/" + "addr");
            cursor = AppDelegateBase.getInstance().getContentResolver().query(mmsUri, null, "msg_id=?", new String[]{mmsId}, null);

            while (cursor.moveToNext()) {
                int type = CursorUtil.GetInt(cursor, "type");

                String address = CursorUtil.GetString(cursor, "address");
                if (StringUtils.isBlank(address) || address.equalsIgnoreCase("insert-address-token")) {
                    continue;
                }
                if (type == PduHeaders.FROM) { //from
                    sms.setOriginatingAddress(address);
                } else if (type == PduHeaders.TO || type == 121 || type == PduHeaders.CC) { //to
                    sms.getTo().add(PhoneNumberUtils.normalizeNumber(address));
                } else {
                    logger.e(new Exception("unknown mms address type " + type));
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            StreamUtil.CloseQuietly(cursor);
        }
    }

    /**
     * Reads the whole part, decodes it sampled toward 320 by 240 and re-encodes it with
     * BitmapUtils.getBitmapBytes. On an exception or OutOfMemoryError it returns whatever bytes
     * holds: null if reading failed, the original bytes if decoding or re-encoding failed.
     */
    private static byte[] getMmsImage(String partId) {
        Uri partURI = Uri.parse("content://mms/part/" + partId);
        InputStream inputStream = null;
        byte[] bytes = null;
        try {
            inputStream = AppDelegateBase.getInstance().getContentResolver().openInputStream(partURI);
            bytes = ByteStreams.toByteArray(inputStream);
            Bitmap compressedBitmap = BitmapUtils.decodeSampledBitmapFromBytes(bytes, 320, 240);
            bytes = BitmapUtils.getBitmapBytes(compressedBitmap);
        } catch (Exception e) {
            logger.e(e);
            return bytes;
        } catch (OutOfMemoryError e) {
            logger.e(e);
            return bytes;
        } finally {
            StreamUtil.CloseQuietly(inputStream);
        }
        return bytes;
    }

    /**
     * Returns the whole part stream as a string, or null when the provider gives no stream or
     * reading throws.
     */
    private static String getMmsText(String partId) {
        Uri partURI = Uri.parse("content://mms/part/" + partId);
        String text = null;
        InputStream inputStream = null;
        try {
            inputStream = AppDelegateBase.getInstance().getContentResolver().openInputStream(partURI);
            if (inputStream != null) {
                text = StreamUtil.streamToString(inputStream);
            }
        } catch (Exception e) {
            logger.e(e);
            return text;
        } finally {
            StreamUtil.CloseQuietly(inputStream);
        }
        return text;
    }

    /**
     * Looks up one thread by _id in the simple conversations view and resolves its recipient_ids;
     * an unknown thread yields an empty list.
     */
    public static List<Recipient> getRecipientsByThreadId(long threadId) {
        List<Recipient> recipients = new ArrayList<Recipient>();
        Cursor cursor = null;
        try {
            Uri contentUri = Uri.parse("content://mms-sms/conversations?simple=true");
            cursor = AppDelegateBase.getInstance().getContentResolver().query(contentUri,
                    new String[]{BaseColumns._ID, "recipient_ids"},
                    BaseColumns._ID + " = ?",
                    new String[]{String.valueOf(threadId)},
                    null);

            if (cursor.moveToNext()) {
                String recipient_ids = CursorUtil.GetString(cursor, "recipient_ids");
                populateFromRecipientIds(recipient_ids, recipients);
            }
        } catch (Exception e) {
            logger.e(e);
            return recipients;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }

        return recipients;
    }

    /**
     * Splits on single spaces, so "3 7" gives ids "3" and "7". Each id is resolved through
     * canonical-addresses, blank results are skipped, and a contact id is attached. Results are
     * appended to the given list.
     */
    private static void populateFromRecipientIds(String recipientIds, List<Recipient> array) {
        if (!StringUtils.isBlank(recipientIds)) {
            String[] recipient_ids_array = recipientIds.split(" ");
            for (String recipientId : recipient_ids_array) {
                String address = getCanonicalAddress(recipientId);
                if (StringUtils.isBlank(address)) {
                    continue;
                }

                Recipient recipient = new Recipient();
                recipient.setNumber(address);
                recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(address));
                array.add(recipient);
            }
        }
    }

    public static List<Conversation> getAllConversations(long sinceUtcDate, int maxSmsCount) {
        return getAllConversations(sinceUtcDate, maxSmsCount, false);
    }

    /**
     * Simple mode reads the threads view with recipient_ids; full mode reads the mixed
     * conversations view with thread_id, message _id, ct_t and address. Threads whose message
     * query returns nothing are skipped. A NullPointerException in full mode, such as from a null
     * cursor, restarts the whole call in simple mode and discards partial results.
     */
    public static List<Conversation> getAllConversations(long sinceUtcDate, int maxSmsCount, boolean simple) {
        List<Conversation> conversations = new ArrayList<Conversation>();
        Cursor cursor = null;
        try {
            String uri;
            if (simple) {
                uri = "content://mms-sms/conversations?simple=true";
            } else {
                uri = "content://mms-sms/conversations";
            }
            String[] projection;
            if (simple) {
                projection = new String[]{BaseColumns._ID, "recipient_ids"};
            } else {
                projection = new String[]{"thread_id", BaseColumns._ID, "ct_t", "address"};
            }

            // Ten-digit dates are treated as seconds and scaled: 1000000000 becomes 1000000000000,
            // while a 13-digit value is compared as it is.
            String selection = "(CASE WHEN length(cast(date as text)) = 10 THEN date * 1000 ELSE date END)" + " > " + sinceUtcDate;
            Uri contentUri = Uri.parse(uri);
            // Ascending order, so the returned conversations run oldest first.
            cursor = AppDelegateBase.getInstance().getContentResolver().query(contentUri, projection, selection, null, "date ASC");

            while (cursor.moveToNext()) {
                String idColumn;
                if (simple) {
                    idColumn = BaseColumns._ID;
                } else {
                    idColumn = "thread_id";
                }
                String conversationId = CursorUtil.GetString(cursor, idColumn);

                // Each conversation triggers three message queries plus the per-MMS part and
                // address queries.
                List<Sms> allSms = getSmsListByThreadId(conversationId, sinceUtcDate, maxSmsCount);
                if (allSms.size() == 0) {
                    continue;
                }

                Conversation conversation = new Conversation();
                conversation.setId(conversationId);
                conversation.getSmsList().addAll(allSms);

                if (simple) {
                    String recipient_ids = CursorUtil.GetString(cursor, "recipient_ids");
                    populateFromRecipientIds(recipient_ids, conversation.getRecipients());
                } else {
                    long messageId = CursorUtil.GetLong(cursor, BaseColumns._ID);
                    String ct_t = CursorUtil.GetString(cursor, "ct_t");

                    // A non-blank ct_t marks an MMS row in the mixed view; recipients come from
                    // that message's addr rows, sender first, then the recipient entries.
                    if (!StringUtils.isBlank(ct_t)) {//mms
                        Sms addressHolder = new Sms();
                        populateMMSAddresses(addressHolder, String.valueOf(messageId));

                        if (!StringUtils.isBlank(addressHolder.getOriginatingAddress())) {
                            Recipient recipient = new Recipient();
                            recipient.setNumber(addressHolder.getOriginatingAddress());
                            recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(addressHolder.getOriginatingAddress()));
                            conversation.getRecipients().add(recipient);
                        }

                        if (addressHolder.getTo() != null && addressHolder.getTo().size() > 0) {
                            for (String to : addressHolder.getTo()) {
                                Recipient recipient = new Recipient();
                                recipient.setNumber(to);
                                recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(to));
                                conversation.getRecipients().add(recipient);
                            }
                        }
                    } else { //sms
                        // For an SMS row, the single address column becomes the one recipient
                        // after normalization.
                        String address = CursorUtil.GetString(cursor, "address");
                        address = PhoneNumberUtils.normalizeNumber(address);
                        Recipient recipient = new Recipient();
                        recipient.setNumber(address);
                        recipient.setContactId(ContactsUtil.getContactIdByPhoneNumber(address));
                        conversation.getRecipients().add(recipient);
                    }
                }

                // With exactly one recipient, the number is replaced by its contacts-database form
                // when found, and every message in the thread, sent ones included, gets it as
                // originating address. Group threads keep their per-message addresses.
                if (conversation.getRecipients().size() == 1) {
                    String conversationNumber = conversation.getRecipients().get(0).getNumber();
                    String normalizedNumber = ContactsUtil.getNormalizedPhoneNumberFromContactsDB(conversationNumber);
                    if (!StringUtils.isBlank(normalizedNumber)) {
                        conversationNumber = normalizedNumber;
                    }

                    for (Sms sms : allSms) {
                        sms.setOriginatingAddress(conversationNumber);
                    }
                    conversation.getRecipients().get(0).setNumber(conversationNumber);
                }

                conversations.add(conversation);
            }

        } catch (NullPointerException npe) {
            if (!simple) {
                conversations = getAllConversations(sinceUtcDate, maxSmsCount, true);
                return conversations;
            } else { // even simple is failed
                logger.e(npe);
                return conversations;
            }
        } catch (Exception e) {
            logger.e(e);
            return conversations;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return conversations;
    }


    /**
     * Returns the normalized address of one canonical-addresses row, or null when the id has no
     * row or the query throws.
     */
    private static String getCanonicalAddress(String recipientId) {
        String address = null;
        Cursor cursor = null;
        try {
            Uri contentUri = Uri.parse("content://mms-sms/canonical-addresses");
            cursor = AppDelegateBase.getInstance().getContentResolver().query(contentUri,
                    new String[]{"address"},
                    BaseColumns._ID + "=?",
                    new String[]{recipientId},
                    null);

            if (cursor.moveToNext()) {
                address = CursorUtil.GetString(cursor, "address");
                address = PhoneNumberUtils.normalizeNumber(address);
            }
        } catch (Exception e) {
            logger.e(e);
            return address;
        } finally {
            CursorUtil.CloseQuitely(cursor);
        }
        return address;
    }

}
