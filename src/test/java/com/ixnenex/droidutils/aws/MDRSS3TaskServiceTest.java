package com.ixnenex.droidutils.aws;

import static org.junit.Assert.assertEquals;

import com.ixnenex.droidutils.AppDelegateBase;
import com.ixnenex.droidutils.api.mdrscommons.LoginRequest;
import com.ixnenex.droidutils.api.mdrscommons.LoginToken;
import com.ixnenex.droidutils.api.mdrscommons.MDRSCommonsApi;
import com.ixnenex.droidutils.api.mdrscommons.User;
import com.ixnenex.droidutils.auth.MDRSAuthPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandIns;
import standin.commons.CommonsApiServer;

/** An upload that fails goes to MDRSS3TaskService, which GCM runs again until it goes through or gives up. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MDRSS3TaskServiceTest {
    private static final String APP = "sync_for_apple_messages";

    private final AtomicInteger puts = new AtomicInteger();
    private volatile int failures;

    @Test
    public void failedUploadIsRetriedUntilItGoesThroughOrTheLimit() throws Exception {
        // the commons API stand-in, behind a front whose storage refuses the first `failures` uploads
        CommonsApiServer commons = StandIns.commons();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("PUT") && puts.incrementAndGet() <= failures) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            } else {
                commons.handle(exchange);
            }
        });
        front.start();
        Path prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.ixnenex.sms_over_xmpp-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        Files.write(prefs.resolve("AppDelegateBase.xml"), ("<map><string name=\"commons_api_endpoint\">http://127.0.0.1:"
                + front.getAddress().getPort() + "/v1/</string></map>").getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication();
        String name = signIn();

        failures = 2;
        MDRSS3Utils.scheduleForUpload("avatar", "text/plain", "hello", false);
        awaitPuts(3);
        assertEquals("hello", new String(commons.getStoredObjects(name).get("avatar"), StandardCharsets.UTF_8));

        puts.set(0);
        failures = Integer.MAX_VALUE;
        MDRSS3Utils.scheduleForUpload("avatar", "text/plain", "hello", false);
        // the first try, then nine runs of the task service
        awaitPuts(10);
        front.stop(0);
    }

    private static String signIn() throws Exception {
        String name = "up" + Long.toString(System.nanoTime(), 36);
        User user = new User();
        user.setApplicationName(APP);
        user.setUsername(name);
        user.setEmail(name + "@mail.test");
        user.setPassword("secret");
        MDRSCommonsApi api = AppDelegateBase.getInstance().getMdrsCommonsApi();
        api.saveUser(APP, user).execute();
        LoginRequest login = new LoginRequest();
        login.setUsernameOrEmail(name);
        login.setPassword("secret");
        LoginToken token = api.login(APP, login).execute().body().getResult();
        MDRSAuthPreferences.Instance.setUserName(name);
        MDRSAuthPreferences.Instance.setAuthToken(token.getToken());
        return name;
    }

    /** Waits for the count of uploads, then checks that no more come. */
    private void awaitPuts(int expected) throws InterruptedException {
        for (int i = 0; i < 500 && puts.get() < expected; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        assertEquals(expected, puts.get());
    }
}
