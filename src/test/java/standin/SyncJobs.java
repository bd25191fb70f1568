package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SmsIdXmppResNameMap;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;
import com.ixnenex.sms_over_xmpp.services.GCMListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;


/**
 * For the sync, send-task and push tests (INSTRUMENTATION_TEST looper mode): a signed-in user, and
 * the host's part of running the services the app starts.
 */
public final class SyncJobs {

    private SyncJobs() {
    }

    /**
     * Registers a new user and signs in as the sign-in screens do, until the database has signed
     * in too; the sync marks left by an earlier test's user in this JVM are cleared first, as its
     * sign-out would have.
     */
    public static String signIn(String prefix) throws Exception {
        SyncProvider.clear();
        LocalPreferences.Instance.clear();
        SmsIdXmppResNameMap.clear();
        String name = SignedIn.signUp(prefix);
        awaitFirebaseSignIn(name);
        return name;
    }

    /** Waits until the app has signed in to the database with the commons stand-in's JWT, whose d.uid is the auth uid. */
    public static void awaitFirebaseSignIn(String name) {
        String uid = StandIns.commons().getUser(name).get("id").getAsString();
        StandIns.await("Firebase sign-in", 30, () -> FirebaseClient.Instance.getFirebaseRef().getAuth() != null
                && uid.equals(FirebaseClient.Instance.getFirebaseRef().getAuth().getUid()));
        synchronized (FirebaseClient.Instance) {
            // the sign-in attempt holds this lock until it has re-attached the listeners
        }
    }

    /** The next start the app asked for of that service (others skipped), or null within the seconds. */
    public static Intent startedService(Class<?> type, int seconds) {
        return StandIns.poll(seconds, () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            return null;
        });
    }

    /** Creates the service on the main thread, as the system does, and hands it the start intent. */
    public static <T extends Service> T runService(Class<T> type, Intent intent) {
        AtomicReference<T> service = new AtomicReference<>();
        StandIns.onMain(() -> service.set(Robolectric.buildService(type, intent).create().startCommand(0, 1).get()));
        return service.get();
    }

    /** Hands GCMListenerService a push as the device does; with an id, the push asks for an ack of the type. */
    public static void push(String dataType, String id, String ackDataType) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
        if (dataType != null) push.putExtra("data_type", dataType);
        if (id != null) push.putExtra("requestAck", "true").putExtra("data_id", id).putExtra("ackDataType", ackDataType);
        runService(GCMListenerService.class, push);
    }
}
