/*
 * Debug list screen whose items each start an action. Four items build a fake MMS, received or
 * sent and group or image, and store it through the same attachment and message calls the sync
 * uses. One wipes the stored conversations, messages, mappings and XMPP resource sync info, then
 * runs a full sync, and one edits the API endpoint. onItemClick dispatches on the tags set in
 * getSimpleListItems, so the two lists of strings must match. Slow work runs on new threads, with
 * a progress dialog shown before and dismissed after success.
 */
package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.DialogInterface;

import com.google.common.io.ByteStreams;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsAttachment;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.R;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DebugInfoFragment extends SimpleListFragmentBase {
    private static final String TEST_SMS_FROM = "3100000001";
    private static final String TEST_SMS_FROM_NAME = "Group MMS Test Sender";
    private static final String TEST_USER_OWN_NUMBER = "3100000990";
    private static final String TEST_TO_NUMBER = "3109900009";
    private static final String TEST_TO_NUMBER2 = "3101121111";
    /**
     * Fixed seed, so the sequence of message, thread and attachment ids it yields is the same on
     * every process start.
     */
    private static final Random RANDOM = new Random(42736442);

    @Override
    protected List<SimpleListItem> getSimpleListItems() {
        List<SimpleListItem> items = new ArrayList<>();
        items.add(new SimpleListItem(
                "receive_test_group_mms",
                0,
                0,
                "Receive Group MMS",
                "Syncs a message to XMPP as if there's a received group MMS"
        ));
        items.add(new SimpleListItem(
                "send_test_group_mms",
                0,
                0,
                "Send Group MMS",
                "Syncs a message to XMPP as if there's a sent group MMS"
        ));
        items.add(new SimpleListItem(
                "receive_test_image_mms",
                0,
                0,
                "Receive Image MMS",
                "Syncs a message to XMPP as if there's a received MMS with image attachment"
        ));
        items.add(new SimpleListItem(
                "send_test_image_mms",
                0,
                0,
                "Send Image MMS",
                "Syncs a message to XMPP as if there's a sent MMS with image attachment"
        ));
        items.add(new SimpleListItem(
                "resync_messages",
                0,
                0,
                "Resync All Messages",
                "Deletes existing messages/conversations and does a full resync."
        ));
        // Uses a four-argument SimpleListItem constructor; its description is the current
        // endpoint, which the click handler passes to the input dialog as its initial text.
        items.add(new SimpleListItem(
                "api_endpoint",
                0,
                "Sample Services API Endpoint",
                AppDelegate.getInstance().getMDRSCommonsApiEndpoint()
        ));

        return items;
    }

    @Override
    protected void onItemClick(String tag, SimpleListItem item) {
        super.onItemClick(tag, item);
        // A tag with no matching case does nothing beyond the base class handling.
        switch (tag) {
            case "receive_test_group_mms":
                // The first argument is the message type that saveTestMms reads: 1 for received, 2
                // for sent.
                saveTestMms(1, true, false, "You have received a test group MMS.");
                break;
            case "send_test_group_mms":
                saveTestMms(2, true, false, "You have sent a test group MMS.");
                break;
            case "receive_test_image_mms":
                saveTestMms(1, false, true, "You have received a test image MMS.");
                break;
            case "send_test_image_mms":
                saveTestMms(2, false, true, "You have sent a test image MMS.");
                break;
            case "resync_messages":
                resyncMessages();
                break;
            case "api_endpoint":
                DialogUtils.displayInputDialog(getActivity(), "Sample Services API Endpoint", item.getDescription(), new DialogUtils.InputDialogListener() {
                    @Override
                    public void onInput(String input) {
                        // The list is refreshed so the item shows the new endpoint, then pressing
                        // the dialog button ends the process with System.exit(0).
                        AppDelegate.getInstance().updateMDRSCommonsApiEndpoint(input);
                        DebugInfoFragment.this.refresh();
                        DialogUtils.showErrorOnUIThread(getActivity(), "You will need to restart the app now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * A received test MMS (type 1) comes from the test sender to the user's own number, a sent one
     * (type 2) from the user's own number to the test sender. An image MMS carries the app's MMS
     * icon, uploaded under its blob key as the sync uploads attachments.
     */
    private void saveTestMms(int type, boolean group, boolean image, String body) {
        final Sms sms = new Sms();
        sms.setMms(true);
        sms.setDate(System.currentTimeMillis());
        // Any type other than 2 takes the received branch, with the test sender as origin and
        // name.
        if (type == 2) {
            sms.setOriginatingAddress(TEST_USER_OWN_NUMBER);
            sms.getTo().add(TEST_SMS_FROM);
        } else {
            sms.setOriginatingAddress(TEST_SMS_FROM);
            sms.setOriginatingName(TEST_SMS_FROM_NAME);
            sms.getTo().add(TEST_USER_OWN_NUMBER);
        }
        if (group) {
            // The user's own number and the test sender plus two others make this a group
            // conversation.
            sms.getTo().add(TEST_TO_NUMBER);
            sms.getTo().add(TEST_TO_NUMBER2);
            sms.setSubject("Test Group Conversation");
        }
        // A new random message and thread id on each tap, so every tap builds a distinct message
        // and thread.
        sms.setId(String.valueOf(RANDOM.nextLong()));
        sms.setThreadId(String.valueOf(RANDOM.nextLong()));
        sms.setSeen(true);
        sms.setRead(true);
        sms.setType(type);
        sms.setBody(body);
        if (image) {
            SmsAttachment attachment = new SmsAttachment();
            attachment.setId(String.valueOf(RANDOM.nextLong()));
            // Only the content type is set here; the bytes are read on the worker thread below.
            attachment.setContentType("image/png");
            sms.getAttachments().add(attachment);
        }

        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait");
        // Read on the calling thread before the worker starts, and the worker uses this captured
        // value.
        final String username = MDRSAuthPreferences.Instance.getUserName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every attachment gets the same raw drawable bytes; only image MMS have an
                    // attachment, so group MMS skip this loop.
                    for (SmsAttachment attachment : sms.getAttachments()) {
                        attachment.setContent(ByteStreams.toByteArray(AppDelegate.getInstance().getResources().openRawResource(R.drawable.mms)));
                    }
                    // The keys and the uploads that the sync gives attachments.
                    SyncProvider.setAttachmentBlobKeys(sms);
                    SyncProvider.saveAttachments(sms);
                    // get() blocks until the message is stored, so the dialog closes only after a
                    // successful save.
                    MessageRepository.Instance.saveMessage(
                            "sync_for_apple_messages",
                            username,
                            sms
                    ).get();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
                    // The error dialog shows the exception's toString text, which includes its
                    // class name and message.
                    DialogUtils.showErrorOnUIThread(getActivity(), e.toString());
                }
            }
        }).start();
    }

    private void resyncMessages() {
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same app name that saveTestMms passes, so the resync deletes the data
                    // those test messages were saved under.
                    String appname = "sync_for_apple_messages";
                    String username = MDRSAuthPreferences.Instance.getUserName();
                    // Each delete waits on get() before the next; if one throws, the remaining
                    // deletes, the resets and the sync are all skipped.
                    ConversationRepository.Instance.deleteConversations(appname, username).get();
                    MessageRepository.Instance.deleteConversationMessageMap(appname, username).get();
                    MessageRepository.Instance.deleteMessages(appname, username).get();
                    MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
                    // Resetting the last sync date and the last synced message before
                    // performSync makes this a full resync, not one that continues from the
                    // previous date or skips the message synced last.
                    SyncProvider.resetLastSyncDate();
                    LocalPreferences.Instance.setLastSyncedSmsId(null);
                    LocalPreferences.Instance.setLastSyncedThreadId(null);
                    // The progress dialog is dismissed only after performSync returns without
                    // throwing.
                    SyncProvider.performSync();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
                    DialogUtils.showErrorOnUIThread(getActivity(), e.toString());
                }
            }
        }).start();
    }
}
