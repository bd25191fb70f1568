package com.ixnenex.sms_over_xmpp.repositories.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.SignedIn.APP;

import com.ixnenex.droidutils.phone.Conversation;
import com.ixnenex.droidutils.phone.Recipient;
import com.ixnenex.droidutils.phone.Sms;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.models.SendSmsTask;
import com.ixnenex.sms_over_xmpp.models.XmppUserInfo;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.repositories.SendSmsTaskListener;
import com.ixnenex.sms_over_xmpp.repositories.XmppOnlineUsersRepository;
import com.ixnenex.sms_over_xmpp.repositories.XmppUserInfoRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SignedIn;
import standin.StandIns;
import standin.SyncJobs;
import standin.TestApp;

/** The app's Firebase repositories against the database stand-in, the test playing the XMPP gateway. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class FirebaseRepositoriesTest {
    /** Registers and signs in as RegistrationFragment does; returns the user name. */
    private static String signIn() throws Exception {
        TestApp.onDevice();
        return SignedIn.signUp("fb");
    }

    @Test
    public void syncedDataLandsWhereTheGatewayReadsItAndSignOutDeletesIt() throws Exception {
        String name = signIn();
        // Writes are made only after the Firebase sign-in for this user has finished.
        SyncJobs.awaitFirebaseSignIn(name);
        Sms sms = new Sms("+13105550100", "hello");
        sms.setId("7");
        sms.setThreadId("3");
        Conversation conversation = new Conversation();
        conversation.setId("3");
        conversation.setName("Family");
        Recipient recipient = new Recipient();
        recipient.setNumber("+13105550100");
        conversation.getRecipients().add(recipient);
        conversation.getSmsList().add(sms);
        // The message's date string is its key under messages and in the conversation map.
        String date = String.valueOf(sms.getDate());

        ConversationRepository.Instance.saveConversation(APP, name, conversation).get();
        MessageRepository.Instance.saveMessage(APP, name, sms).get();
        MessageRepository.Instance.saveConversationMessageMap(APP, name, "3", date).get();
        GroupConversationNamesRepository.Instance.saveGroupConversationName("3", "Family").get();
        // These two nodes are the gateway's, written directly so that sign-out's deletion of them
        // is checked too.
        StandIns.firebasePut("xmppresource_sync_info/" + APP + "/" + name, "{\"res1\":1}");
        StandIns.firebasePut("send_sms_tasks/" + APP + "/" + name + "/t1", "{\"id\":\"t1\",\"status\":2}");

        StandIns.awaitFirebase("conversations/" + APP + "/" + name + "/3/lastMessage/body", "hello", 10);
        StandIns.awaitFirebase("messages/" + APP + "/" + name + "/" + date + "/originatingAddress", "+13105550100", 10);
        StandIns.awaitFirebase("conversation_message_map/" + APP + "/" + name + "/3/" + date, "true", 10);
        StandIns.awaitFirebase("group_conversation_names/" + APP + "/" + name + "/3", "Family", 10);
        // Thread 3 was saved above and thread 4 never was.
        assertTrue(GroupConversationNamesRepository.Instance.groupConversationNameExists("3").get());
        assertFalse(GroupConversationNamesRepository.Instance.groupConversationNameExists("4").get());

        // signing out deletes the user's data, the gateway's included
        UserProvider.handleSignout();
        // All six per-user nodes must read null after sign-out, including the two the gateway
        // wrote.
        for (String path : new String[]{"conversations", "messages", "conversation_message_map",
                "group_conversation_names", "xmppresource_sync_info", "send_sms_tasks"}) {
            StandIns.awaitFirebase(path + "/" + APP + "/" + name, "null", 10);
        }
    }

    @Test
    public void gatewayTasksPresenceAndUserInfoReachTheApp() throws Exception {
        String name = signIn();
        // registered while Firebase signs in, as SyncService.onCreate does after sign-in starts it
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        MessageRepository.Instance.registerSendSmsTaskListener(APP, name, new SendSmsTaskListener() {
            @Override
            public void onNewSendSmsTask(SendSmsTask task) {
                events.add(task);
            }

            @Override
            public void onNewSendSmsTaskError(Exception ex) {
                events.add(ex);
            }
        });
        XmppOnlineUsersRepository.Instance.registerUserOnlineStatusListener(events::add);
        SyncJobs.awaitFirebaseSignIn(name);
        // Registered after sign-in; with no info stored, the listener first reports null, which is
        // queued as "none".
        XmppUserInfoRepository.Instance.registerUserInfoListener(info -> events.add(info == null ? "none" : info));
        assertEquals("none", events.poll(10, TimeUnit.SECONDS));

        String tasks = "send_sms_tasks/" + APP + "/" + name;
        // A task with status 0, as the gateway creates it; the task listener delivers it as a
        // SendSmsTask.
        StandIns.firebasePut(tasks + "/t1", "{\"id\":\"t1\",\"conversationId\":\"3\",\"body\":\"hi\","
                + "\"toNumbers\":[\"+13105550100\"],\"createdBy\":\"res1\",\"status\":0}");
        SendSmsTask task = (SendSmsTask) events.poll(10, TimeUnit.SECONDS);
        assertEquals("hi", task.getBody());
        assertEquals("+13105550100", task.getToNumbers().get(0));
        // Writing status 3 with details; the task node then holds both.
        MessageRepository.Instance.updateSendSmsTaskStatus(APP, name, "t1", 3, "no signal").get();
        StandIns.awaitFirebase(tasks + "/t1/statusDetails", "no signal", 10);
        assertTrue(StandIns.firebaseGet(tasks + "/t1").contains("\"status\":3"));

        String online = "xmpp_online_users/" + APP + "/" + name;
        // A resource under the online node makes isUserOnline true, and deleting the whole node
        // makes it false again.
        StandIns.firebasePut(online + "/res1", "true");
        // next comes the online status: a second delivery of the task would send its SMS twice
        assertEquals(true, events.poll(10, TimeUnit.SECONDS));
        assertTrue(XmppOnlineUsersRepository.Instance.isUserOnline().get());
        StandIns.firebaseDelete(online);
        assertEquals(false, events.poll(10, TimeUnit.SECONDS));
        assertFalse(XmppOnlineUsersRepository.Instance.isUserOnline().get());

        // lastLogin 42 is read back both from the listener event and from getUserInfo.
        StandIns.firebasePut("xmpp_user_info/" + APP + "/" + name, "{\"xmppResource\":\"res1\",\"lastLogin\":42}");
        assertEquals("res1", ((XmppUserInfo) events.poll(10, TimeUnit.SECONDS)).getXmppResource());
        assertEquals(42, XmppUserInfoRepository.Instance.getUserInfo().get().getLastLogin());
        // A one-second poll returning null shows that no further event followed, so no earlier
        // write was delivered twice.
        assertEquals(null, events.poll(1, TimeUnit.SECONDS));
    }
}
