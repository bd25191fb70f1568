package com.ixnenex.droidutils.aws;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import standin.SignedIn;
import standin.StandIns;
import standin.TestApp;
import standin.commons.CommonsApiServer;

/** An upload that fails goes to MDRSS3TaskService, which GCM runs again until it goes through or gives up. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MDRSS3TaskServiceTest {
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
        TestApp.writeSetting("AppDelegateBase", "commons_api_endpoint", "http://127.0.0.1:" + front.getAddress().getPort() + "/v1/");
        RuntimeEnvironment.getApplication();
        String name = SignedIn.user("up");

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
        // every attempt's stored copy is gone
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list((dir, file) -> file.startsWith("mdrss3_task_service_scheduled_file_")).length);
    }

    /** Waits for the count of uploads, then checks that no more come. */
    private void awaitPuts(int expected) throws InterruptedException {
        StandIns.poll(10, () -> puts.get() >= expected);
        Thread.sleep(500);
        assertEquals(expected, puts.get());
    }
}
