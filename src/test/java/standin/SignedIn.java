package standin;

import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.ixnenex.droidutils.gcm.GCMUtils;
import com.ixnenex.sms_over_xmpp.AppDelegate;
import com.ixnenex.sms_over_xmpp.core.UserProvider;

/**
 * Users of the app at the commons stand-in (any looper mode, the app started): registered only,
 * signed in with just the token stored, or signed in as the app's own screens do it.
 */
public final class SignedIn {
    public static final String APP = "sync_for_apple_messages";

    private SignedIn() {
    }

    /** A new user at the commons stand-in, password "secret", e-mail NAME@mail.test; not signed in. */
    public static String newUser(String prefix) throws Exception {
        String name = prefix + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName(APP);
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        if (!AppDelegate.getInstance().getMdrsCommonsApi().saveUser(APP, user).execute().isSuccess()) {
            throw new IllegalStateException("sign-up of " + name + " refused");
        }
        return name;
    }

    /** A new user whose token and name are stored as the sign-in screens store them, with nothing else of the sign-in done. */
    public static String user(String prefix) throws Exception {
        String name = newUser(prefix);
        MDRSAuthPreferences.Instance.setAuthToken(login(name).getToken());
        MDRSAuthPreferences.Instance.setUserName(name);
        return name;
    }

    /**
     * A new user signed in as the sign-up screen does it, once the app has its configuration: GCM
     * token, login, UserProvider.handleLogin.
     */
    public static String signUp(String prefix) throws Exception {
        TestApp.awaitConfig();
        GCMUtils.registerGCM(AppDelegate.getInstance()).get();
        String name = newUser(prefix);
        User user = new User();
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        UserProvider.handleLogin(APP, user, login(name));
        return name;
    }

    private static LoginToken login(String name) throws Exception {
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        return AppDelegate.getInstance().getMdrsCommonsApi().login(APP, login).execute().body().getResult();
    }
}
