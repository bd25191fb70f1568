package standin;

import com.ixnenex.droidutils.AppDelegateBase;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for every test method in one JVM, while a device starts each
 * process afresh. Before each Application is made, this clears the process-wide state that the app's
 * start cannot take twice: the default EventBus that AppDelegateBase installs, the Firebase client's
 * frozen default config and Android context, and the app instance (so that {@link TestApp} can tell
 * whether the app has started yet).
 */
public class ResetStaticState implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        set(EventBus.class, "defaultInstance", null);
        set(com.firebase.client.Firebase.class, "defaultConfig", null);
        set(com.firebase.client.core.Context.class, "androidContext", null);
        set(com.firebase.client.core.Context.class, "platform", null);
        set(com.firebase.client.android.AndroidPlatform.class, "platform", null);
        set(AppDelegateBase.class, "instance", null);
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
