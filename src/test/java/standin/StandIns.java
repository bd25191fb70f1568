package standin;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.commons.CommonsApiServer;

/**
 * The stand-ins for the app's servers, started once per test JVM on this machine: the commons API
 * server in process, the Firebase database (stubs/firebase) as a child process. The Firebase REST
 * calls here play the XMPP gateway's part: it reads and writes the same database as the app. The
 * waits here turn the main looper in either looper mode: the test's thread idles it in PAUSED mode,
 * and waits for it to go idle in INSTRUMENTATION_TEST mode.
 */
public final class StandIns {
    private static final MediaType JSON = MediaType.parse("application/json");
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static CommonsApiServer commons;
    private static Process firebase;
    private static int firebasePort;

    private StandIns() {
    }

    public static synchronized CommonsApiServer commons() {
        if (commons == null) {
            try {
                commons = new CommonsApiServer(0);
                commons.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return commons;
    }

    /** The database's address for the app's firebase_endpoint setting. */
    public static synchronized String firebaseUrl() {
        if (firebase == null) {
            try {
                try (ServerSocket socket = new ServerSocket(0)) {
                    firebasePort = socket.getLocalPort();
                }
                firebase = new ProcessBuilder("bash", new File("stubs/firebase/start.sh").getAbsolutePath(),
                        String.valueOf(firebasePort)).inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(firebase::destroy));
                long deadline = System.currentTimeMillis() + 60_000;
                while (!accepts(firebasePort)) {
                    if (!firebase.isAlive() || System.currentTimeMillis() > deadline) {
                        throw new IllegalStateException("the Firebase stand-in did not start");
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://localhost:" + firebasePort;
    }

    /** The JSON at a path of the database ("null" where there is nothing). */
    public static String firebaseGet(String path) {
        return call(new Request.Builder().url(rest(path)).get());
    }

    public static void firebasePut(String path, String json) {
        call(new Request.Builder().url(rest(path)).put(RequestBody.create(JSON, json)));
    }

    public static void firebasePatch(String path, String json) {
        call(new Request.Builder().url(rest(path)).patch(RequestBody.create(JSON, json)));
    }

    public static void firebaseDelete(String path) {
        call(new Request.Builder().url(rest(path)).delete());
    }

    /** Polls the database until the JSON at the path contains the text, or fails after the seconds. */
    public static String awaitFirebase(String path, String expected, int seconds) {
        return await(expected + " at " + path, seconds, () -> {
            String json = firebaseGet(path);
            return json.contains(expected) ? json : null;
        });
    }

    /** Polls, the main looper turning meanwhile, until the check gives a value other than null or false; that value, or null after the seconds. */
    public static <T> T poll(int seconds, Supplier<T> check) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (true) {
            InstrumentationRegistry.getInstrumentation().waitForIdleSync();
            T value = check.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                return null;
            }
            sleep(20);
        }
    }

    /** {@link #poll}, failing when the seconds pass without the thing awaited. */
    public static <T> T await(String what, int seconds, Supplier<T> check) {
        T value = poll(seconds, check);
        if (value == null) {
            throw new AssertionError("no " + what + " in " + seconds + " s");
        }
        return value;
    }

    /** Runs the action on the main thread, as the user's hand and the system do, and waits for it. */
    public static void onMain(Runnable action) {
        InstrumentationRegistry.getInstrumentation().runOnMainSync(action);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String rest(String path) {
        return firebaseUrl() + "/" + path.replaceAll("^/+", "") + ".json";
    }

    private static String call(Request.Builder request) {
        try {
            Response response = HTTP.newCall(request.build()).execute();
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException(response.code() + " " + body);
            }
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
