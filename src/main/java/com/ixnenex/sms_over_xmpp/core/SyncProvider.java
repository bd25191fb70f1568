/*
 * Pushes new phone conversations and messages to remote repositories, one run at a time.
 * performSync brings the Firebase client online, runs performSyncInternal, and always takes the
 * client offline afterwards. performSyncInternal reads conversations newer than a stored last-sync
 * timestamp and sorts them oldest first. It writes each conversation and then its messages, and
 * finally advances the timestamp and the id pair of the newest message written. The timestamp
 * lives in a private SharedPreferences file named after the class, and the last synced message and
 * thread ids live in LocalPreferences. resetLastSyncDate and clear drop the timestamp, so the next
 * run behaves as a first sync.
 */
package com.ixnenex.sms_over_xmpp.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnenex.droidutils.DateUtils;
import com.ixnenex.droidutils.StringUtils;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.PushMessage;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.phone.PhoneNumberUtils;
import com.ixnenex.droidutils.phone.Recipient;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.droidutils.phone.SmsAttachment;
import com.ixnenex.droidutils.phone.SmsUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.BuildConfig;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;
import com.ixnenex.sms_over_xmpp.repositories.KeyMappingRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public final class SyncProvider {

    private static final String TAG = SyncProvider.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();
    /**
     * Created once when the class loads; the only key this class writes to it is
     * KEY_LAST_SYNC_DATE.
     */
    private static SharedPreferences mSharedPreferences = AppDelegate.getInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    private final static String KEY_LAST_SYNC_DATE = "last_sync_date";

    private SyncProvider() {

    }

    public synchronized static void performSync() {
        performSync(false);
    }

    /**
     * Both overloads are synchronized on the class, so two runs never overlap. Any exception from
     * the run is logged and swallowed, and the finally block takes the Firebase client offline
     * even after a failure or an early return. Passing true skips both the week-since-last-online
     * check and the online-now check.
     */
    public synchronized static void performSync(boolean enforce_sync) {
        try {
            FirebaseClient.Instance.goOnline();
            performSyncInternal(enforce_sync);
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            FirebaseClient.Instance.goOffline();
        }
    }

    /**
     * Sorts in place by the date of each conversation's last message, oldest first, so every
     * conversation must have a last message with a non-null date.
     */
    private static void sortConversationsByDateAsc(List<Conversation> conversations) {
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                Long lhsDate = lhs.getLastMessage().getDate();
                Long rhsDate = rhs.getLastMessage().getDate();
                return lhsDate.compareTo(rhsDate);
            }
        });
    }

    /**
     * Sorts in place, oldest first, so each conversation's messages are written in time order.
     */
    private static void sortSmsListByDateAsc(List<Sms> smsList) {
        Collections.sort(smsList, new Comparator<Sms>() {
            @Override
            public int compare(Sms lhs, Sms rhs) {
                Long lhsDate = lhs.getDate();
                Long rhsDate = rhs.getDate();
                return lhsDate.compareTo(rhsDate);
            }
        });
    }

    /**
     * The key is derived only from the attachment id, whatever the content type: id 42 gives
     * sms-attachments/42.png. saveAttachments uploads under this key, so this must run first.
     * Unlike saveAttachments, this loop expects a non-null attachment list.
     */
    public static void setAttachmentBlobKeys(Sms sms) {
        for (SmsAttachment attachment : sms.getAttachments()) {
            String key = String.format("sms-attachments/%s.png", attachment.getId());
            attachment.setBlobKey(key);
        }
    }

    /**
     * Looks up the contact display name for every recipient number and joins the names with
     * StringUtils.Csv to form the group name.
     */
    private static void setConversationName(Conversation conversation) {
        List<String> displayNames = new ArrayList<>();
        for (Recipient recipient : conversation.getRecipients()) {
            String displayName = ContactsUtil.getDisplayName(recipient.getNumber());
            displayNames.add(displayName);
        }
        String name = StringUtils.Csv(displayNames, true);
        conversation.setName(name);
    }

    /**
     * Returns zero when nothing is stored, and performSyncInternal treats zero as a first sync.
     */
    private static long getLastSyncDate() {
        return mSharedPreferences.getLong(KEY_LAST_SYNC_DATE, 0);
    }

    private static void setLastSyncDate(long value) {
        // commit writes synchronously, so the new value is stored before the run returns.
        mSharedPreferences.edit().putLong(KEY_LAST_SYNC_DATE, value).commit();
    }

    public static void resetLastSyncDate() {
        setLastSyncDate(0);
    }

    /**
     * Removes every entry in this class's preferences file, the last-sync date included, so the
     * next sync is a first sync.
     */
    public static void clear() {
        mSharedPreferences.edit().clear().commit();
    }

    /**
     * Each upload is scheduled on its own, so a failure for one attachment is logged and the rest
     * still go ahead. The blob key is the upload name, so setAttachmentBlobKeys must have run
     * first.
     */
    public static void saveAttachments(Sms sms) {
        List<SmsAttachment> attachments = sms.getAttachments();
        if (attachments == null || attachments.size() == 0) return;
        for (SmsAttachment attachment : attachments) {
            try {
                MDRSS3Utils.scheduleForUpload(attachment.getBlobKey(), attachment.getContentType(), attachment.getContent(), true);
            } catch (Exception ex) {
                logger.e(ex);
            }
        }
    }

    /**
     * Prefers the number stored in the MMS APN settings and returns it without normalizing. Only
     * when that number is blank does it ask the phone and normalize the answer. A blank answer
     * from the phone is returned as is, so callers must handle blank.
     */
    public static String getCurrentPhoneNumber() {
        String phoneNumber = MMSApnSettings.Instance.getPhoneNumber();
        if (StringUtils.isBlank(phoneNumber)) {
            phoneNumber = PhoneNumberUtils.getCurrentPhoneNumber();
            if (StringUtils.isBlank(phoneNumber)) return phoneNumber;
            phoneNumber = PhoneNumberUtils.normalizeNumber(phoneNumber);
        }
        return phoneNumber;
    }

    /**
     * A zero stored date means first sync. In that case the window starts three days back and the
     * message limit passed to the query is 20; otherwise there is no limit.
     */
    private static void performSyncInternal(boolean enforce_sync) throws Exception {
        logger.d("perform sync started");
        String appname = "sync_for_apple_messages".toLowerCase();
        String username = MDRSAuthPreferences.Instance.getUserName().toLowerCase();
        long lastSyncDate = getLastSyncDate();
        boolean isFirstTimeSync = lastSyncDate == 0;
        int maxSmsCount = Integer.MAX_VALUE;
        if (isFirstTimeSync) {
            lastSyncDate = DateUtils.subtractDays(new Date().getTime(), 3);
            maxSmsCount = 20;
        }
        long latestSmsDate = 0;
        // The id pair of the message the previous run recorded as newest, used below to skip that
        // message if the query returns it again.
        String lastSyncedSmsId = LocalPreferences.Instance.getLastSyncedSmsId();
        String lastSyncedThreadId = LocalPreferences.Instance.getLastSyncedThreadId();
        int counter = 0;

        logger.d("last sync date: " + lastSyncDate);
        List<Conversation> conversations = SmsUtils.getAllConversations(lastSyncDate, maxSmsCount);
        logger.d("found conversations: " + conversations.size());
        // Returns before the stored date is touched when nothing is found.
        if (conversations.size() <= 0) {
            logger.d("perform sync completed. total messages synced: " + counter);
            return;
        }
        if (enforce_sync) {
            logger.d("ignoring xmpp online status and last xmpp online, force sync requested!");
        } else {
            // Without forcing, the run is skipped if the last XMPP online date is more than seven
            // days old (a date eight days back is older than weekAgoMilliSecs) or if the user is
            // not online now. In both cases the stored date stays put, so these messages are
            // picked up by a later run.
            long lastXmppOnlineDateMilliSecs = LocalPreferences.Instance.getLastXmppOnlineDate();
            long weekAgoMilliSecs = DateUtils.subtractDays(System.currentTimeMillis(), 7);
            if (weekAgoMilliSecs > lastXmppOnlineDateMilliSecs) {
                logger.d("user hasn't logged into xmpp for a week, ignoring sync. lastXmppOnlineDateMilliSecs: " + lastXmppOnlineDateMilliSecs + " weekAgoMilliSecs: " + weekAgoMilliSecs);
                return;
            }
            boolean isUserConnectedToXmpp = XmppOnlineUsersRepository.Instance.isUserOnline().get();
            if (!isUserConnectedToXmpp) {
                logger.d("Ignoring syncing messages, user is not connected to xmpp");
                return;
            }
        }

        sortConversationsByDateAsc(conversations);

        for (Conversation conversation : conversations) {
            // Captured before any id mapping below, so the message map and the group name are
            // keyed by the local id even when the saved conversation carries a mapped one.
            String conversationId = conversation.getId().toLowerCase();

            List<Sms> smsList = conversation.getSmsList();
            sortSmsListByDateAsc(smsList);

            // for group conversations, update recipient list. 
            // new recipients list will not contain owner's phone number
            if (conversation.getRecipients().size() > 1) {
                // getCurrentPhoneNumber may return blank; the check that follows skips the owner
                // filter in that case.
                String currentPhoneNumber = PhoneNumberUtils.normalizeNumber(getCurrentPhoneNumber());
                if (!StringUtils.isBlank(currentPhoneNumber)) {
                    List<Recipient> newRecipients = new ArrayList<>();
                    for (Recipient recipient : conversation.getRecipients()) {
                        String normalizedRecipient = PhoneNumberUtils.normalizeNumber(recipient.getNumber());
                        if (!currentPhoneNumber.equalsIgnoreCase(normalizedRecipient)) newRecipients.add(recipient);
                    }
                    // The list is replaced in place, so the group checks later in this loop see
                    // the reduced count. A two-person list that included the owner drops to one
                    // recipient and is then treated as one-to-one.
                    conversation.getRecipients().clear();
                    conversation.getRecipients().addAll(newRecipients);
                } else {
                    logger.d("group conversation, unable to determine current phone number, conversation receipients will contain users own number");
                }
            }

            // Only in non-XMPP builds does a stored mapping replace the conversation id before the
            // save.
            if (BuildConfig.is_client_xmpp == false) {
                String mappedConversationId = KeyMappingRepository.Instance.getMappedId(conversation.getId()).get();
                if (!StringUtils.isBlank(mappedConversationId)) {
                    conversation.setId(mappedConversationId);
                }
            }

            // Each .get() blocks until the repository write finishes. Writes therefore happen in
            // order, and a failure throws out of the run before the stored date advances.
            ConversationRepository.Instance.saveConversation(appname, username, conversation).get();

            for (Sms sms : smsList) {

                // Type 2 messages, which the log calls sent, are skipped unless both the user
                // setting and the build flag allow syncing them.
                if (sms.getType() == 2 && (LocalPreferences.Instance.syncMessagesSentViaAndroid() == false || BuildConfig.sync_outgoing_messages == false)) {
                    logger.d("skipping sms " + sms.getId() + " since it's send and sycn sent messages via android is disabled");
                    continue;
                }

                // prevent double syncing of the last synced sms
                if (!StringUtils.isBlank(lastSyncedSmsId) && !StringUtils.isBlank(lastSyncedThreadId)) {
                    // A message is skipped only when both its message id and thread id match the
                    // stored pair.
                    if (sms.getId().equalsIgnoreCase(lastSyncedSmsId) && sms.getThreadId().equalsIgnoreCase(lastSyncedThreadId)) {
                        logger.d("skipping syncing message to prvent from double sync for sent messages.");
                        continue;
                    }
                }

                // Tracks the newest message handled; skipped messages never count. Because the
                // test is strictly greater, the first message seen wins among equal dates.
                if (sms.getDate() > latestSmsDate) {
                    latestSmsDate = sms.getDate();
                    lastSyncedSmsId = sms.getId();
                    lastSyncedThreadId = sms.getThreadId();
                }

                // When a resource name was recorded for this thread and message, it is stored as
                // the message's creator.
                String xmppResourceName = SmsIdXmppResNameMap.getXmppResourceName(sms.getThreadId(), sms.getId());
                if (!StringUtils.isBlank(xmppResourceName))
                    sms.setCreatedBy(xmppResourceName);

                // In groups, incoming messages get the sender's contact name. The group name is
                // built and saved only while it is blank, so this normally happens once per
                // conversation.
                if (conversation.getRecipients().size() > 1) {
                    if (sms.getType() != 2) {
                        String contactName = ContactsUtil.getDisplayName(sms.getOriginatingAddress());
                        sms.setOriginatingName(contactName);
                    }
                    if (StringUtils.isBlank(conversation.getName())) {
                        setConversationName(conversation);
                        GroupConversationNamesRepository.Instance.saveGroupConversationName(conversationId, conversation.getName()).get();
                    }
                }

                setAttachmentBlobKeys(sms);
                saveAttachments(sms);
                // XMPP builds save the message and a map entry keyed by the message date as a
                // string. Other builds replace the message and thread ids with any stored mappings
                // before saving, which changes the Sms object itself.
                if (BuildConfig.is_client_xmpp) {
                    MessageRepository.Instance.saveMessage(appname, username, sms).get();
                    MessageRepository.Instance.saveConversationMessageMap(appname, username, conversationId, String.valueOf(sms.getDate())).get();
                } else {
                    String mappedSmsId = KeyMappingRepository.Instance.getMappedId(sms.getId()).get();
                    String mappedThreadId = KeyMappingRepository.Instance.getMappedId(sms.getThreadId()).get();

                    if (!StringUtils.isBlank(mappedSmsId)) sms.setId(mappedSmsId);
                    if (!StringUtils.isBlank(mappedThreadId)) sms.setThreadId(mappedThreadId);

                    MessageRepository.Instance.saveConversationMessage(appname, username, sms).get();
                }

                counter++;
            }
        }

        // Advances only when at least one message was handled. The next run reads from this date,
        // and the stored id pair lets it skip this exact message if it comes back.
        if (latestSmsDate > 0) {
            setLastSyncDate(latestSmsDate);
            LocalPreferences.Instance.setLastSyncedSmsId(lastSyncedSmsId);
            LocalPreferences.Instance.setLastSyncedThreadId(lastSyncedThreadId);
            logger.d("updating lastSyncDate = " + latestSmsDate);
        }

        if (counter > 0) {
            HashMap<String, Object> props = new HashMap<>();
            props.put("count", counter);
        }

        logger.d("perform sync completed. total messages synced: " + counter);
    }

    private static void sendPushMessageToIPad() {
        long lastPushNotificationSyncDate = LocalPreferences.Instance.getLastPushNotificationSyncDate();
        List<Sms> unreadMessages = SmsUtils.getUnreadSmsList(lastPushNotificationSyncDate);
        if (unreadMessages.size() == 0) return;
        if (unreadMessages.size() > 5) unreadMessages = unreadMessages.subList(0, 5);

        for (Sms message : unreadMessages) {
            if (message.getType() == 1) {
                String senderName = ContactsUtil.getDisplayName(message.getOriginatingAddress());
                String alert = String.format("%s: %s", senderName, message.getBody());
                PushMessage pushMessage = new PushMessage();
                pushMessage.setBadge(unreadMessages.size());
                pushMessage.setAckDataType("void");
                pushMessage.setAckTimeoutSeconds(0);
                pushMessage.setData_id(UUID.randomUUID().toString());
                pushMessage.setData_type("void");
                pushMessage.setRequestAck(false);
                pushMessage.setAlert(alert);
                try {
                    AppDelegate.getInstance().getMdrsCommonsApi()
                            .sendPushMessage(MDRSAuthPreferences.Instance.getAuthToken(), "apple_push_provider", pushMessage).execute();
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        }
        long date = unreadMessages.get(0).getDate();
        LocalPreferences.Instance.setLastPushNotificationSyncDate(date);
    }
}
