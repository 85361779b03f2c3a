package tv.galsania.edu.art;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import server.ApiServer;

/**
 * The API replacement on loopback for the tests, and a wait that runs the main looper while
 * replies come in.
 */
public class Backend {

    public static final int PORT = 8760;
    private static ApiServer server;

    /** Started once for all tests; each call hands back the running server. */
    public static ApiServer server() throws Exception {
        if (server == null) {
            server = new ApiServer(PORT);
            server.start();
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A plain GET to the API, as another client than the TV would send it. */
    public static String get(String pathAndQuery) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/api" + pathAndQuery).openConnection();
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
