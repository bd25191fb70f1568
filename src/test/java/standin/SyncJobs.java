package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.LocalPreferences;
import com.ixnenex.sms_over_xmpp.core.SmsIdXmppResNameMap;
import com.ixnenex.sms_over_xmpp.core.SyncProvider;
import com.ixnenex.sms_over_xmpp.core.UserProvider;
import com.ixnenex.sms_over_xmpp.repositories.firebase.FirebaseClient;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;


/**
 * For the sync, send-task and push tests (INSTRUMENTATION_TEST looper mode): a signed-in user, and
 * the host's part of running the services the app starts.
 */
public final class SyncJobs {
    public static final String APP = "sync_for_apple_messages";

    private SyncJobs() {
    }

    /**
     * Registers a new user and signs in as the sign-in screens do; the sync marks left by an
     * earlier test's user in this JVM are cleared first, as its sign-out would have.
     */
    public static String signIn(String prefix) throws Exception {
        await(() -> EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class) != null, 30);
        SyncProvider.clear();
        LocalPreferences.Instance.clear();
        SmsIdXmppResNameMap.clear();
        GCMUtils.registerGCM(AppDelegate.getInstance()).get();
        String name = prefix + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName(APP);
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        MDRSCommonsApi api = AppDelegate.getInstance().getMdrsCommonsApi();
        assertTrue(api.saveUser(APP, user).execute().isSuccess());
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        UserProvider.handleLogin(APP, user, api.login(APP, login).execute().body().getResult());
        await(() -> FirebaseClient.Instance.getFirebaseRef().getAuth() != null, 30);
        return name;
    }

    /** The next start the app asked for of that service (others skipped), or null within the seconds. */
    public static Intent startedService(Class<?> type, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        do {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            StandIns.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Creates the service on the main thread, as the system does, and hands it the start intent. */
    public static <T extends Service> T runService(Class<T> type, Intent intent) {
        AtomicReference<T> service = new AtomicReference<>();
        onMain(() -> service.set(Robolectric.buildService(type, intent).create().startCommand(0, 1).get()));
        return service.get();
    }

    public static void onMain(Runnable runnable) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(runnable);
    }

    public static void await(BooleanSupplier condition, int seconds) {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            StandIns.sleep(50);
        }
    }
}
