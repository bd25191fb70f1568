package standin;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.AppDelegateBase.MDRSAppInitializedEvent;
import com.ixnenex.sms_over_xmpp.AppDelegate;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.device.DeviceStandIns;

/**
 * Starts the real app as a device would after a user of Debug Information pointed it at this
 * machine: the settings that name the commons API and the Firebase database are stored first, then
 * Robolectric makes the manifest's AppDelegate. Test classes that use it are annotated
 * {@code @LazyApplication(LazyLoad.ON)}, so that no Application exists before {@link #start()}.
 */
public final class TestApp {

    private TestApp() {
    }

    public static AppDelegate start() {
        if (AppDelegateBase.getInstance() != null) {
            throw new IllegalStateException("the app has started already: annotate the test with @LazyApplication(ON)");
        }
        writeSetting("AppDelegateBase", "commons_api_endpoint", StandIns.commons().getBaseUrl());
        writeSetting("FirebaseClient", "firebase_endpoint", StandIns.firebaseUrl());
        return (AppDelegate) RuntimeEnvironment.getApplication();
    }

    /** {@link #start()}, with the configuration loaded. */
    public static AppDelegate configured() {
        AppDelegate app = start();
        awaitConfig();
        return app;
    }

    /** {@link #start()} on a device with its system providers, with the configuration loaded. */
    public static AppDelegate onDevice() {
        AppDelegate app = start();
        DeviceStandIns.install();
        awaitConfig();
        return app;
    }

    /** The app's answer on its configuration from the commons API (loaded, or failed), once it has come. */
    public static MDRSAppInitializedEvent awaitConfig() {
        return StandIns.await("configuration", 30, () -> EventBus.getDefault().getStickyEvent(MDRSAppInitializedEvent.class));
    }

    /** Writes a string into a preferences file of the app that has not started yet. */
    public static void writeSetting(String file, String key, String value) {
        Path prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.ixnenex.sms_over_xmpp-dataDir").resolve("shared_prefs");
        try {
            Files.createDirectories(prefs);
            Files.write(prefs.resolve(file + ".xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
                    + "<map>\n    <string name=\"" + key + "\">" + value + "</string>\n</map>\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
