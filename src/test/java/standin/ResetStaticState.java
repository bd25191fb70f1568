package standin;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric makes a new Application for every test method in one JVM, while a device starts each
 * process afresh. Before each Application is made, this clears the process-wide state that the app's
 * start cannot take twice: the default EventBus that AppDelegateBase installs, the Firebase client's
 * frozen default config and Android context, and the app instance (so that {@link TestApp} can tell
 * whether the app has started yet). The one FirebaseClient of the JVM may still run a sign-in attempt
 * of the torn-down app, holding the client for its retry pauses: as the old process would be gone,
 * its stored sign-in is cleared and the attempt woken, so that it ends.
 */
public class ResetStaticState implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        if (AppDelegateBase.getInstance() != null) {
            MDRSAuthPreferences.Instance.clear();
            endSignInAttempts();
        }
        set(EventBus.class, "defaultInstance", null);
        set(com.firebase.client.Firebase.class, "defaultConfig", null);
        set(com.firebase.client.core.Context.class, "androidContext", null);
        set(com.firebase.client.core.Context.class, "platform", null);
        set(com.firebase.client.android.AndroidPlatform.class, "platform", null);
        set(AppDelegateBase.class, "instance", null);
    }

    private static void endSignInAttempts() {
        long deadline = System.currentTimeMillis() + 5000;
        boolean running = true;
        while (running && System.currentTimeMillis() < deadline) {
            running = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getMethodName().equals("authenticateBlocking")) {
                        thread.getKey().interrupt();
                        running = true;
                        break;
                    }
                }
            }
            StandIns.sleep(50);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
