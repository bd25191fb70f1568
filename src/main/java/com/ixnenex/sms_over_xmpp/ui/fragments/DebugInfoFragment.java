package com.ixnenex.sms_over_xmpp.ui.fragments;

import android.content.DialogInterface;

import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.ui.DialogUtils;
import com.ixnenex.droidutils.ui.fragments.SimpleListFragmentBase;
import com.ixnenex.droidutils.ui.model.SimpleListItem;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Debug actions that inject test messages into the XMPP sync, reset synced data, or change the
 * services API endpoint.
 */
public class DebugInfoFragment extends SimpleListFragmentBase {
    private static final String TEST_SMS_FROM = "3100000001";
    private static final String TEST_SMS_FROM_NAME = "Group MMS Test Sender";
    private static final String TEST_USER_OWN_NUMBER = "3100000990";
    private static final String TEST_TO_NUMBER = "3109900009";
    private static final String TEST_TO_NUMBER2 = "3101121111";
    /**
     * The fixed seed gives the same sequence of ids and thread ids each time the process starts.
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
        // Unlike the items above, this one carries the current endpoint as its description. The
        // click handler passes it as the dialog's starting text.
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
        // Tags are the ones assigned in getSimpleListItems.
        switch (tag) {
            case "receive_test_group_mms":
                receiveTestGroupMms();
                break;
            case "resync_messages":
                resyncMessages();
                break;
            case "api_endpoint":
                DialogUtils.displayInputDialog(getActivity(), "Sample Services API Endpoint", item.getDescription(), new DialogUtils.InputDialogListener() {
                    @Override
                    public void onInput(String input) {
                        AppDelegate.getInstance().updateMDRSCommonsApiEndpoint(input);
                        DebugInfoFragment.this.refresh();
                        // The new endpoint takes effect only after a restart, so dismissing this
                        // dialog ends the process.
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

    private void receiveTestGroupMms() {
        final Sms sms = new Sms();
        sms.setMms(true);
        sms.setDate(System.currentTimeMillis());
        sms.setOriginatingAddress(TEST_SMS_FROM);
        sms.setOriginatingName(TEST_SMS_FROM_NAME);
        // The user's own number plus two others makes this a group conversation.
        sms.getTo().add(TEST_USER_OWN_NUMBER);
        sms.getTo().add(TEST_TO_NUMBER);
        sms.getTo().add(TEST_TO_NUMBER2);
        sms.setId(String.valueOf(RANDOM.nextLong()));
        sms.setThreadId(String.valueOf(RANDOM.nextLong()));
        sms.setSeen(true);
        sms.setRead(true);
        sms.setType(1);
        sms.setSubject("Test Group Conversation");
        sms.setBody("You have received a test group MMS.");

        // Shown before the worker starts. The worker dismisses it only after the save finishes.
        DialogUtils.showProgressDialogOnUIThread(getActivity(), "Please wait");
        final String username = MDRSAuthPreferences.Instance.getUserName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks until the save completes, so its failure reaches the catch
                    // below.
                    MessageRepository.Instance.saveMessage(
                            "sync_for_apple_messages",
                            username,
                            sms
                    ).get();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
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
                    String appname = "sync_for_apple_messages";
                    String username = MDRSAuthPreferences.Instance.getUserName();
                    // Each delete is awaited in turn, so stored conversations, message mappings,
                    // messages and resource sync info are gone before the sync starts.
                    ConversationRepository.Instance.deleteConversations(appname, username).get();
                    MessageRepository.Instance.deleteConversationMessageMap(appname, username).get();
                    MessageRepository.Instance.deleteMessages(appname, username).get();
                    MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
                    // Resetting the last sync date before performSync makes this a full resync,
                    // not one that continues from the previous date.
                    SyncProvider.resetLastSyncDate();
                    SyncProvider.performSync();
                    DialogUtils.dismissProgressDialogOnUIThread(getActivity());
                } catch (Exception e) {
                    DialogUtils.showErrorOnUIThread(getActivity(), e.toString());
                }
            }
        }).start();
    }
}
