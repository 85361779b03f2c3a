/*
 * Runs the app's request Struct classes under Robolectric against the ApiServer that
 * Backend.server() returns. Every request goes through run(), which attaches one shared listener,
 * starts the request and waits for a new result code, so a test reads its outcomes by position.
 * The stored session id is cleared before each test, so no login carries over from another test. A
 * home reply is also parsed with no request at all.
 */
package tv.galsania.edu.art.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.list.RequestStruct;
import app.support.PrefsStore;
import server.ApiServer;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructAddFavourite;
import tv.galsania.edu.art.struct.impl.StructCategory;
import tv.galsania.edu.art.struct.impl.StructDelFavourite;
import tv.galsania.edu.art.struct.base.StructBase;
import tv.galsania.edu.art.struct.impl.StructFavourite;
import tv.galsania.edu.art.struct.impl.StructHome;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLoginTv;
import tv.galsania.edu.art.struct.impl.StructSession;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

/**
 * The app process and its requests, through the Struct classes as the app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private ApiServer server;
    /**
     * Results in the order they were reported. JUnit builds a new instance for each test method,
     * so both lists start empty and codes.get(0) is that test's first result.
     */
    private final List<RequestStruct.ResultCode> codes = new ArrayList<RequestStruct.ResultCode>();
    private final List<String> messages = new ArrayList<String>();
    private final RequestStruct.OnResultListener listener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct request, RequestStruct.ResultCode code, String message) {
            codes.add(code);
            messages.add(message);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Backend.server();
        PrefsStore.getInstance().clearSessionId();
    }

    private void run(final RequestStruct request) throws Exception {
        // Counting from the current size keeps earlier results in the lists; the wait ends once at
        // least one more code has been added.
        final int before = codes.size();
        request.addOnResultListener(listener);
        request.request();
        waitFor(() -> codes.size() > before);
    }

    private void login() throws Exception {
        StructLogin login = new StructLogin();
        login.setLoginInfo("13800000000", "123456");
        run(login);
        assertTrue(login.isNew());
    }

    @Test
    public void successEmptyAndErrorResults() throws Exception {
        StructCategory category = new StructCategory();
        run(category);
        assertEquals(RequestStruct.ResultCode.Success, codes.get(0));
        assertTrue(category.isNew() && !category.isEmpty());
        assertEquals(4, category.mBean.datas.size());

        Backend.newDevice();
        StructFavourite favourites = new StructFavourite();
        run(favourites);
        assertEquals(RequestStruct.ResultCode.Empty, codes.get(codes.size() - 1));
        assertTrue(favourites.isEmpty() && !favourites.isNew() && !favourites.isError());

        StructLogin wrong = new StructLogin();
        wrong.setLoginInfo("13800000000", "654321");
        run(wrong);
        assertTrue(wrong.isResultError());
        assertEquals(RequestStruct.ResultCode.ResultError, codes.get(codes.size() - 1));
        assertTrue(messages.get(messages.size() - 1).length() > 0);
    }

    @Test
    public void endedSessionIsDropped() throws Exception {
        login();
        String session = PrefsStore.getInstance().getUserSessionId();
        // ApiServer's /logout moves this id into its ended set, and every later non-login request
        // carrying it is answered -1014; the asserts below expect the request to fail and the
        // stored id to be gone.
        Backend.get("/logout?PHPSESSID=" + session);

        StructUserDetail detail = new StructUserDetail();
        run(detail);
        assertTrue(detail.isResultError());
        assertNull(PrefsStore.getInstance().getUserSessionId());
    }

    @Test
    public void requestFailureGivesTheSharedMessage() throws Exception {
        // The finally block restarts the server even when an assertion fails.
        server.stop();
        try {
            StructCategory category = new StructCategory();
            run(category);
            assertEquals(RequestStruct.ResultCode.RequestFail, codes.get(0));
            assertTrue(category.isError() && !category.isResultError());
            Application app = RuntimeEnvironment.getApplication();
            // A network failure carries the app's shared error_network text, not a message taken
            // from a reply.
            assertEquals(app.getString(R.string.error_network), messages.get(0));
        } finally {
            server.start();
        }
    }

    @Test
    public void startupChainLogsTheDeviceIn() throws Exception {
        // Order matters here: the session call stores the init session id, loginTv then logs the
        // device in, and only then does the user detail request find a logged-in user.
        StructSession session = new StructSession();
        run(session);
        assertTrue(PrefsStore.getInstance().getInitSessionId().length() > 0);
        StructLoginTv loginTv = new StructLoginTv();
        loginTv.setDeviceId("tv-1");
        run(loginTv);
        assertFalse(loginTv.needLogin());
        StructUserDetail detail = new StructUserDetail();
        run(detail);
        assertTrue(detail.isNew());
        // ApiServer formats money with yuan(cents), using "%d.%02d" on cents/100 and cents%100; a
        // balance of 0 cents gives "0.00".
        assertEquals("0.00", detail.mBean.data.money);
    }

    @Test
    public void favouriteAddListDelete() throws Exception {
        Backend.newDevice();
        StructAddFavourite add = new StructAddFavourite("102");
        run(add);
        assertTrue(add.isNew());
        StructFavourite favourites = new StructFavourite();
        run(favourites);
        assertEquals(1, favourites.getCurrentTotalCount());
        StructDelFavourite del = new StructDelFavourite("102");
        run(del);
        // requestFirst reloads this same Struct from its first page, and the wait is on its
        // isReturned state, not on the listener count.
        favourites.requestFirst();
        waitFor(favourites::isReturned);
        assertTrue(favourites.isEmpty());
    }

    @Test
    public void homeWithoutItsNewestTypeListsOnlyTheIcons() {
        StructHome home = new StructHome();
        // No request is made: the JSON is parsed with StructBase.parser and handed straight to
        // onGetBean. Its only type has an empty list.
        home.onGetBean(StructBase.parser.fromJson(
                "{\"returnCode\":\"0000\",\"type_list\":[{\"type_id\":1,\"list\":[]}]}", StructHome.StructBean.class));
        assertEquals(4, home.getHomeList().size());
    }
}
