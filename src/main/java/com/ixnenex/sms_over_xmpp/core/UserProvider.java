/*
 * Sets up and tears down a user's session. handleLogin stores the tokens and identity, replaces
 * the push registration, posts a logged-in event, seeds the MMS APN settings, caches and uploads
 * contacts, deletes the user's remote conversation and message data, and then starts SyncService.
 * handleSignout attempts the remote deletions and logs any failure. Its finally block then stops
 * the service, unregisters push, clears the local stores (SyncProvider's included) and posts a
 * logged-out event.
 */
package com.ixnenex.sms_over_xmpp.core;

import com.google.android.mms.APN;
import com.ixnenex.droidutils.GsonUtils;
import com.ixnenex.droidutils.ServiceBase;
import com.ixnenex.droidutils.analytics.AnalyticsProvider;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSApiResponse;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.PushRegistration;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthEvent;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.aws.MDRSS3Utils;
import com.ixnenex.droidutils.contacts.AndroidContact;
import com.ixnenex.droidutils.contacts.ContactsUtil;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.droidutils.logging.Logger;
import com.ixnenex.droidutils.phone.mms.ApnUtils;
import com.ixnenex.droidutils.phone.mms.MMSApnSettings;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.models.XMPPCacheContainer;
import com.ixnenex.sms_over_xmpp.repositories.ConversationRepository;
import com.ixnenex.sms_over_xmpp.repositories.GroupConversationNamesRepository;
import com.ixnenex.sms_over_xmpp.repositories.MessageRepository;
import com.ixnenex.sms_over_xmpp.services.SyncService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class UserProvider {

    private static final String TAG = UserProvider.class.getSimpleName();
    private static final Logger logger = AppDelegate.getInstance().getLogger(TAG);
    private static final MDRSCommonsApi mMDRSCommonsApi = AppDelegate.getInstance().getMdrsCommonsApi();
    private static final AnalyticsProvider mAnalyticsProvider = AppDelegate.getInstance().getAnalyticsProvider();

    /**
     * The steps run in order and stop at the first exception. If deleting the old registrations or
     * reporting the new one fails, the tokens are already saved, but the logged-in event is not
     * posted and none of the later steps run.
     */
    public static void handleLogin(String appName, User user, LoginToken loginToken) throws Exception {
        MDRSAuthPreferences.Instance.setAuthToken(loginToken.getToken());
        MDRSAuthPreferences.Instance.setAuthTokenExpire(loginToken.getExpires());
        MDRSAuthPreferences.Instance.setRefreshToken(loginToken.getRefreshToken());
        MDRSAuthPreferences.Instance.setUserName(user.getUsername());
        MDRSAuthPreferences.Instance.setEmail(user.getEmail());

        // Deletes the server's google_cloud_messaging registrations before GCMUtils reports this
        // device's registration.
        Response<MDRSApiResponse<List<PushRegistration>>> deleteResponse = mMDRSCommonsApi.deletePushRegistrationsByProvider(loginToken.getToken(), "google_cloud_messaging").execute();
        if (!deleteResponse.isSuccess()) throw new Exception("Unable to delete existing push infos");

        Response<MDRSApiResponse<List<PushRegistration>>> addResponse = GCMUtils.report2Server().get();
        if (!addResponse.isSuccess()) throw new Exception("Unable to save push info");

        // Posted sticky, so subscribers that register later still receive the logged-in state.
        EventBus.getDefault().postSticky(new MDRSAuthEvent(true));

        // Cleared first, then filled from the first default APN only when one exists; otherwise
        // the settings stay empty.
        MMSApnSettings.Instance.clear();
        List<APN> apns = ApnUtils.getDefaultApns();
        if (apns != null && apns.size() > 0) {
            APN apn = apns.get(0);
            MMSApnSettings.Instance.setMMSC(apn.MMSCenterUrl);
            MMSApnSettings.Instance.setProxy(apn.MMSProxy);
            MMSApnSettings.Instance.setProxyPort(apn.MMSProxyPort);
        }

        List<AndroidContact> phoneContacts = ContactsUtil.getPhoneNumberContacts();
        XMPPCacheContainer xmppCacheContainer = ContactsProvider.generateXMPPCacheContainer(phoneContacts).get();
        ContactsProvider.saveXmppCacheContainer(xmppCacheContainer).get();

        // Stores the ids of the contacts just cached in LocalPreferences.
        Set<String> syncedContactIds = new HashSet<>();
        for (AndroidContact contact : phoneContacts) {
            syncedContactIds.add(contact.getId());
        }

        LocalPreferences.Instance.setSyncedContactIds(syncedContactIds);

        // Contacts are read again here rather than reusing phoneContacts. Both lists are
        // serialized with Gson and scheduled for upload under fixed file names.
        List<AndroidContact> androidContactsWithPhone = ContactsUtil.getPhoneNumberContacts();
        List<AndroidContact> androidContactsWithEmail = ContactsUtil.getEmailContacts();

        String androidContactsWithPhoneJson = GsonUtils.to(androidContactsWithPhone);
        String androidContactsWithEmailJson = GsonUtils.to(androidContactsWithEmail);

        MDRSS3Utils.scheduleForUpload("contacts_with_phone_numbers.json", "application/json", androidContactsWithPhoneJson, false);
        MDRSS3Utils.scheduleForUpload("contacts_with_email_addresses.json", "application/json", androidContactsWithEmailJson, false);

        // Each delete blocks via get(), so this user's remote data is gone before SyncService
        // starts.
        ConversationRepository.Instance.deleteConversations(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteMessages(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteConversationMessageMap(appName, user.getUsername()).get();
        MessageRepository.Instance.deleteXmppResourceSyncInfo().get();

        MessageRepository.Instance.deleteSendSmsTasks(appName, user.getUsername()).get();
        GroupConversationNamesRepository.Instance.deleteGroupConversationNames(appName, user.getUsername()).get();

        // Started only after every step above has succeeded.
        ServiceBase.builder().context(AppDelegate.getInstance().getApplicationContext()).serviceClass(SyncService.class).start();
    }

    /**
     * Network and repository failures are only logged. The finally block still stops syncing,
     * clears local state and posts the logged-out event, so signout completes locally even when
     * the server cannot be reached.
     */
    public static void handleSignout() {

        // Read before the finally block clears the auth preferences.
        String authToken = MDRSAuthPreferences.Instance.getAuthToken();
        String appName = "sync_for_apple_messages";
        String username = MDRSAuthPreferences.Instance.getUserName();

        try {
            mMDRSCommonsApi.deletePushRegistrationsByProvider(authToken, "google_cloud_messaging").execute();
            mMDRSCommonsApi.deleteUserAssetsFromS3(authToken).execute();

            ConversationRepository.Instance.deleteConversations(appName, username).get();
            MessageRepository.Instance.deleteMessages(appName, username).get();
            MessageRepository.Instance.deleteConversationMessageMap(appName, username).get();
            MessageRepository.Instance.deleteXmppResourceSyncInfo().get();
            MessageRepository.Instance.deleteSendSmsTasks(appName, username).get();
            GroupConversationNamesRepository.Instance.deleteGroupConversationNames(appName, username).get();
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            ServiceBase.builder().context(AppDelegate.getInstance().getApplicationContext()).serviceClass(SyncService.class).stop();
            GCMUtils.unregisterGCM(AppDelegate.getInstance().getApplicationContext());

            // Dropping SyncProvider's last-sync date means a later login begins with a first sync.
            SyncProvider.clear();
            MDRSAuthPreferences.Instance.clear();
            MMSApnSettings.Instance.clear();
            LocalPreferences.Instance.clear();
            SmsIdXmppResNameMap.clear();

            EventBus.getDefault().postSticky(new MDRSAuthEvent(false));
        }
    }

    /**
     * Joins the stored user name and the application's domain: user name u1 and domain d1 give
     * u1@d1.
     */
    public static String getUsernameWithDomain() {
        return String.format("%s@%s", MDRSAuthPreferences.Instance.getUserName(),
                AppDelegate.getInstance().getMdrsApplication().getDomain());
    }

}
