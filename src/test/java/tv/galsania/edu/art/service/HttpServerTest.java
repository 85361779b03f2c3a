/*
 * Creates the HttpServer service under Robolectric and posts URL-encoded forms to it over HTTP
 * from a separate thread, checking which broadcasts the app hears and whether a session is saved.
 * setUp starts the backend, clears the session, registers a receiver for the barrage and
 * login-success actions that appends to heard, and creates the service. tearDown destroys the
 * service and stops the posting thread.
 */
package tv.galsania.edu.art.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.support.PrefsStore;
import tv.galsania.edu.art.Backend;

/**
 * The phone's pages on the TV's own web server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread in arrival order; the tests read only the first
     * element.
     */
    private final List<Intent> heard = new ArrayList<Intent>();
    /**
     * A single thread, so posts run one at a time in the order they were submitted.
     */
    private final ExecutorService phone = Executors.newSingleThreadExecutor();
    private ServiceController<HttpServer> service;

    @Before
    public void setUp() throws Exception {
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
        IntentFilter filter = new IntentFilter("tv.galsania.edu.art.SEND_BARRAGE");
        filter.addAction("tv.galsania.edu.art.LOGIN_SUCCESS");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Only onCreate runs; the server must already answer after that, since no start or bind
        // follows.
        service = Robolectric.buildService(HttpServer.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        phone.shutdownNow();
    }

    /** Posts the form from another thread, as a phone would, while the TV's main looper runs. */
    private String post(final String page, final String form) throws Exception {
        Future<String> answer = phone.submit(() -> {
            // Every page sits at the root of the server's port on localhost.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + "/" + page).openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // would throw NoSuchElementException.
                return s.useDelimiter("\\A").next();
            }
        });
        waitFor(answer::isDone);
        // get() is called only after isDone, so it returns at once.
        return answer.get();
    }

    @Test
    public void barragePageDeliversTheText() throws Exception {
        // %20 decodes to a space, so the broadcast extra must read "hello tv".
        post("barrage", "barrage=hello%20tv");
        waitFor(() -> !heard.isEmpty());
        assertEquals("tv.galsania.edu.art.SEND_BARRAGE", heard.get(0).getAction());
        assertEquals("hello tv", heard.get(0).getStringExtra("barrage"));
    }

    @Test
    public void loginFormSignsTheTvIn() throws Exception {
        // A wrong password saves no session and broadcasts nothing, yet the page still answers
        // with a non-empty body.
        String refused = post("login", "phone=13800000000&password=000000");
        assertNull(PrefsStore.getInstance().getUserSessionId());
        assertTrue(heard.isEmpty());
        assertTrue(refused.length() > 0);

        // The right password saves a session and broadcasts LOGIN_SUCCESS.
        post("login", "phone=13800000000&password=123456");
        waitFor(() -> !heard.isEmpty());
        assertEquals("tv.galsania.edu.art.LOGIN_SUCCESS", heard.get(0).getAction());
        assertNotNull(PrefsStore.getInstance().getUserSessionId());
    }
}
