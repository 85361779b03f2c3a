/*
 * Test support shared by the Robolectric tests: one ApiServer on a fixed loopback port, started on
 * first use and kept for the whole run. waitFor is what every asynchronous check goes through. It
 * runs the main looper so that reply callbacks posted to it get delivered. The account helpers log
 * in through the app's own request classes, so the session lands in PrefsStore as it would in the
 * app. get bypasses the app and calls the API directly.
 */
package tv.galsania.edu.art;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import app.support.PrefsStore;
import server.ApiServer;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLoginTv;

/**
 * The API replacement on loopback for the tests, and a wait that runs the main looper while
 * replies come in.
 */
public class Backend {

    /**
     * The fixed port the API replacement listens on for this run.
     */
    public static final int PORT = 8760;
    private static ApiServer server;
    /**
     * Counts sign-ups in this run, so each new phone number is different.
     */
    private static int accounts;

    /** Started once for all tests; each call hands back the running server. */
    public static ApiServer server() throws Exception {
        // Later calls hand back the same server. A test that stops it must start it again.
        if (server == null) {
            server = new ApiServer(PORT);
            server.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Real-time deadline. The condition is checked before each idle, so it may already hold on
        // entry.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails the test with "timed out" once 20 s of real time have passed without the
            // condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Logs the TV in as a new device account, which holds nothing yet, and returns its session. */
    public static String newDevice() throws Exception {
        StructLoginTv login = new StructLoginTv();
        // nanoTime makes the device ID new each call, so the account holds no orders, purchases or
        // favourites.
        login.setDeviceId("tv-" + System.nanoTime());
        login.request();
        waitFor(() -> !login.isFetching());
        assertTrue(login.isNew());
        return PrefsStore.getInstance().getUserSessionId();
    }

    /** Registers a new phone account with the code the server made and logs in; returns the phone. */
    public static String signUp() throws Exception {
        // 135 followed by eight digits from the counter and the clock. E.g. the first sign-up with
        // nanoTime ending in 437 gives 1 × 1000 + 437 = 1437, so "13500001437".
        String phone = String.format("135%08d", ++accounts * 1000 + System.nanoTime() % 1000);
        get("/verify-code?serial=1&phone=" + phone);
        get("/register?phone=" + phone + "&password=123456&code=" + server().lastCode(phone));
        // The login uses the same password the registration set.
        StructLogin login = new StructLogin();
        login.setLoginInfo(phone, "123456");
        login.request();
        waitFor(() -> !login.isFetching());
        assertTrue(login.isNew());
        return phone;
    }

    /** A course as the server has it. */
    public static StructCourse course(String id) throws Exception {
        // Requests the course through the app's request class and waits until its reply is in.
        StructCourse course = new StructCourse(id);
        course.request();
        waitFor(course::isNew);
        return course;
    }

    /** A plain GET to the API, as another client than the TV would send it. */
    public static String get(String pathAndQuery) throws Exception {
        // Every path is put after "/api" on the loopback port. A session is passed as PHPSESSID in
        // the query by the callers.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api" + pathAndQuery).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // "\\A" as the delimiter reads the whole body as one token. An empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
