package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import org.greenrobot.eventbus.EventBus;

/**
 * For tests in the default (PAUSED) looper mode: the app started against the stand-ins with its
 * configuration loaded, and a new user registered and signed in at the commons stand-in.
 */
public final class SignedIn {
    private SignedIn() {
    }

    /** {@link TestApp#start()}, then turns the main looper until the configuration has arrived. */
    public static AppDelegate app() throws InterruptedException {
        AppDelegate app = TestApp.start();
        for (int i = 0; i < 1500 && EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return app;
    }

    /** Registers a new user and stores its token and name as the sign-in screen does; returns the name. */
    public static String user(AppDelegate app) throws Exception {
        String name = "u" + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName("sync_for_apple_messages");
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        MDRSCommonsApi api = app.getMdrsCommonsApi();
        api.saveUser("sync_for_apple_messages", user).execute();
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        MDRSAuthPreferences.Instance.setAuthToken(api.login("sync_for_apple_messages", login).execute().body().getResult().getToken());
        MDRSAuthPreferences.Instance.setUserName(name);
        return name;
    }
}
