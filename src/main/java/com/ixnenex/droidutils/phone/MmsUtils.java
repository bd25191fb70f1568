/*
 * Sends a text MMS and waits for the platform to report the outcome. sendMMS decides whether to
 * send once or once per address, and each send goes through send. send builds the PDU bytes with
 * buildSendReq and writes them to a uniquely named cache file. It registers a receiver for the
 * sent broadcast on its own thread, hands a content URI for the file to SmsManager, then blocks on
 * a latch until the receiver reports or 60 seconds pass. Whatever happens, the receiver, thread,
 * PendingIntent and file are released before send returns.
 */
package com.ixnenex.droidutils.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;

import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduComposer;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.SendReq;
import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.FileUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.klinker.MMSMessage;
import com.ixnenex.droidutils.phone.mms.klinker.Settings;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends MMS through the device's SmsManager. The android-smsmms PDU classes build the m-send.req,
 * which is written to the app's cache dir and handed over through that library's
 * MmsFileProvider (authority "<package>.MmsFileProvider").
 */
public class MmsUtils {

    private static final Logger logger = AppDelegateBase.getInstance().getLogger(MmsUtils.class.getSimpleName());
    /**
     * The same action string builds both the sent PendingIntent and the receiver's filter, so the
     * two must stay equal.
     */
    private static final String MMS_SENT_INTENT_ACTION = "com.mdrsoftware.intents.mms_sent";

    /**
     * A group message goes once to all addresses; otherwise each address gets its own message and
     * the first failure is returned. Blocks until the platform reports the result, at most 60
     * seconds per message.
     */
    public static SmsSendResult sendMMS(MMSMessage mms) {
        // SmsManager.sendMultimediaMessage first appeared in Lollipop, so older devices fail here
        // without reading the settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new SmsSendResult(false, "Sending MMS requires Android 5.0 or newer.");
        }
        Settings settings = mms.getMmsSettings();
        String[] addresses = mms.getAddresses();
        // A single address takes this path whatever the group setting, and so does an empty array,
        // as one send with no recipients.
        if (settings.getGroup() || addresses.length <= 1) {
            return send(addresses, mms.getText(), settings);
        }

        SmsSendResult result = null;
        // Per-address sending stops at the first failure. Example: with group off and addresses
        // {a, b, c}, if a succeeds and b fails, c is never sent and b's result is returned.
        for (String address : addresses) {
            result = send(new String[]{address}, mms.getText(), settings);
            if (!result.isSent()) {
                return result;
            }
        }
        // The loop always runs at least twice here, since the array has more than one address, so
        // result is never null.
        return result;
    }

    /**
     * The m-send.req for a text MMS: the sender is left for the MMSC to fill in, every address is
     * a To, and the text is one UTF-8 text/plain part.
     */
    private static byte[] buildSendReq(Context context, String[] addresses, String text, Settings settings) throws Exception {
        SendReq sendReq = new SendReq();
        sendReq.setTo(EncodedStringValue.encodeStrings(addresses));
        // The PDU date is in seconds, so the milliseconds are divided by 1000.
        sendReq.setDate(System.currentTimeMillis() / 1000L);
        sendReq.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
        sendReq.setPriority(PduHeaders.PRIORITY_NORMAL);
        // Delivery reports follow the settings, while read reports are always turned off.
        sendReq.setDeliveryReport(settings.getDeliveryReports() ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
        sendReq.setReadReport(PduHeaders.VALUE_NO);

        PduBody body = new PduBody();
        // Blank text adds no part at all, so the message goes out with headers only.
        if (!StringUtils.isBlank(text)) {
            PduPart part = new PduPart();
            part.setCharset(CharacterSets.UTF_8);
            part.setContentType("text/plain".getBytes());
            part.setContentId("<text_0>".getBytes());
            part.setContentLocation("text_0.txt".getBytes());
            // The bytes are encoded as UTF-8 to match the charset declared on the part just above.
            part.setData(text.getBytes("UTF-8"));
            body.addPart(part);
        }
        sendReq.setBody(body);

        // make signals a failed compose with null; turning that into an exception lets the catch
        // in send report it as a failed result.
        byte[] pdu = new PduComposer(context, sendReq).make();
        if (pdu == null) {
            throw new Exception("Unable to compose MMS");
        }
        return pdu;
    }

    private static SmsSendResult send(String[] addresses, String text, Settings settings) {
        final Context context = AppDelegateBase.getInstance().getApplicationContext();
        logger.d("sending mms via " + settings.getMmsc() + " proxy " + settings.getProxy() + ":" + settings.getPort());

        // The receiver runs on another thread, so it hands its result back through this one-slot
        // array. The latch's countDown makes that write visible to the waiting thread once await
        // returns.
        final SmsSendResult[] operationResult = new SmsSendResult[1];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Each send gets a fresh random name, and that same name becomes the path of the content
        // URI below.
        String fileName = "send." + UUID.randomUUID() + ".dat";
        File pduFile = new File(context.getCacheDir(), fileName);

        // As in SmsUtils.sendSms, the sent broadcast is received on its own thread while this one
        // waits.
        HandlerThread handlerThread = new HandlerThread("mmsSentBroadcastReceiverThread");
        handlerThread.start();
        // If the broadcast were delivered on the main looper while a caller on the main thread
        // blocks on the latch, it could not arrive until the timeout ran out.
        Handler handler = new Handler(handlerThread.getLooper());
        BroadcastReceiver sentBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any code not listed below falls to the default and is reported as unspecified.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        operationResult[0] = new SmsSendResult(true);
                        break;
                    case SmsManager.MMS_ERROR_INVALID_APN:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_INVALID_APN");
                        break;
                    case SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS");
                        break;
                    case SmsManager.MMS_ERROR_HTTP_FAILURE:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_HTTP_FAILURE");
                        break;
                    case SmsManager.MMS_ERROR_IO_ERROR:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_IO_ERROR");
                        break;
                    case SmsManager.MMS_ERROR_RETRY:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_RETRY");
                        break;
                    case SmsManager.MMS_ERROR_CONFIGURATION_ERROR:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_CONFIGURATION_ERROR");
                        break;
                    case SmsManager.MMS_ERROR_NO_DATA_NETWORK:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_NO_DATA_NETWORK");
                        break;
                    default:
                        operationResult[0] = new SmsSendResult(false, "SmsManager.MMS_ERROR_UNSPECIFIED");
                }
                // The latch counts down only after the slot has been filled, so a successful await
                // never reads a null result.
                countDownLatch.countDown();
            }
        };

        Intent sentIntent = new Intent(MMS_SENT_INTENT_ACTION);
        // Naming the package limits the sent broadcast to this app's own receivers.
        sentIntent.setPackage(context.getPackageName());
        // From M on the PendingIntent is made immutable, which recent Android releases require a
        // broadcast PendingIntent to declare; older releases take no flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, 0, sentIntent, flags);
        IntentFilter filter = new IntentFilter(MMS_SENT_INTENT_ACTION);
        // From Tiramisu on, a receiver registered at runtime must state whether it is exported.
        // The else branch makes the same registration without that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(sentBroadcastReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sentBroadcastReceiver, filter, null, handler);
        }

        try {
            // The PDU file must exist before sendMultimediaMessage is called, because the platform
            // reads the message through the content URI.
            FileUtils.Write(context, pduFile.getPath(), buildSendReq(context, addresses, text, settings));

            Uri contentUri = new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(context.getPackageName() + ".MmsFileProvider")
                    .path(fileName)
                    .build();
            // The MMSC from the settings is the location URL, and the null config overrides leave
            // the carrier defaults in place. The call returns at once; the outcome arrives later
            // through sentPendingIntent.
            SmsManager.getDefault().sendMultimediaMessage(context, contentUri, settings.getMmsc(), null, sentPendingIntent);

            // After 60 seconds without a broadcast the send counts as failed, and the finally
            // block still unregisters the receiver, so a late broadcast is not received.
            if (!countDownLatch.await(60, TimeUnit.SECONDS)) {
                return new SmsSendResult(false, "Sending message has timed out.. No response in 60 seconds.");
            }
            return operationResult[0];
        } catch (Exception e) {
            logger.e(e);
            return new SmsSendResult(false, e.toString());
        } finally {
            // Runs on every return path: the receiver is unregistered before its thread quits, the
            // PendingIntent is cancelled, and the PDU file is deleted so the cache does not keep
            // one file per send.
            context.unregisterReceiver(sentBroadcastReceiver);
            handlerThread.quit();
            sentPendingIntent.cancel();
            pduFile.delete();
        }
    }
}
