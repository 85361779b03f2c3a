/*
 * Checks the splash screen: the requests it makes on start, the fixed delay before it opens the
 * main screen, and how it ends when home data cannot be had. setUp clears the session, the stored
 * ad and the cached home and login structures, so each test's splash requests everything again.
 * Tests that take the server down or change the channel put both back in a finally block, since
 * the server and PrefsStore are shared across tests.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.list.RequestStruct;
import app.support.HttpHelper;
import app.support.PrefsStore;
import app.support.StructCache;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;

/**
 * The splash against the API replacement: its requests, its delay, and its failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() throws Exception {
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
        // Clearing the ad makes the first test's splash download one, and lets the second start in
        // that test pick it up.
        PrefsStore.getInstance().clearAd();
        StructCache.getInstance().reset();
        // homeNew and loginTv are dropped so the splash creates and requests them instead of
        // finding earlier answers.
        StructCache.getInstance().homeNew = null;
        StructCache.getInstance().loginTv = null;
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock on by the given time, running every message due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens MainActivity only once the delay has passed; the next start shows the downloaded ad. */
    @Test
    public void splashOpensMainAfterTheDelayAndThenShowsTheAd() throws Exception {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The splash ignores back while it is loading, so the activity is not finishing after the
        // press.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // The wait covers all three startup jobs: home data, the TV login and the ad, whose stored
        // state holds a file path in slot 0 once it is saved.
        waitFor(() -> a.homeData.isNew() && a.loginTv.isNew() && PrefsStore.getInstance().getAdState()[0] != null);
        assertTrue(a.homeData.getHomeList().size() > 4);
        // The TV login leaves a session id in PrefsStore even though no user logged in.
        assertTrue(PrefsStore.getInstance().getUserSessionId() != null);
        // The main screen opens exactly 8000 ms after start. At 7900 ms nothing has started, and
        // 100 ms later MainActivity has started and the splash is finishing.
        idleFor(7900);
        assertNull(shadowOf(a).getNextStartedActivity());
        idleFor(100);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The ad path kept in slot 0 names a file that was written with content.
        assertTrue(new File((String) PrefsStore.getInstance().getAdState()[0]).length() > 0);

        StartActivity b = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A second splash shows the saved ad as its background bitmap.
        assertTrue(b.backgroundView.getBackground() instanceof BitmapDrawable);
    }

    /** Home data is asked for four times in all, then the message shows and the splash closes 2 s later. */
    @Test
    public void serverDownRetriesHomeThreeTimesThenShowsTheMessage() throws Exception {
        Backend.server().stop();
        // Zero retries and a zero timeout make each attempt fail at once, so the four attempts
        // happen within the wait.
        HttpHelper.client.setMaxRetriesAndTimeout(0, 0);
        try {
            int[] failures = {0};
            // The listener is added to the cached home structure before the splash uses it, so it
            // counts every failed attempt: the first plus three retries.
            StructCache.getInstance().getHomeNew().addOnResultListener((r, code, msg) -> {
                if (code == RequestStruct.ResultCode.RequestFail) failures[0]++;
            });
            StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(4, failures[0]);
            assertEquals(a.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
            // The splash closes 2000 ms after the message. At 1900 ms it is still open, at 2000 ms
            // it is finishing, and it has started nothing.
            idleFor(1900);
            assertFalse(a.isFinishing());
            idleFor(100);
            assertTrue(a.isFinishing());
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            HttpHelper.client.setMaxRetriesAndTimeout(5, 1500);
            Backend.server().start();
        }
    }

    /** A home answer that is an error, not a network failure, asks for an update: on a listed channel, the market. */
    @Test
    public void homeErrorOnAListedChannelSendsToTheMarket() throws Exception {
        String channel = PrefsStore.getInstance().getChannel();
        // The channel is set to one the update path lists. The previous value is kept so the
        // finally block can put it back.
        PrefsStore.getInstance().setChannelString("haier");
        try {
            // A session id that has been logged out on the server makes the home request come back
            // as a server error rather than a network failure.
            PrefsStore.getInstance().putUserSessionId("ended" + System.nanoTime());
            Backend.get("/logout?PHPSESSID=" + PrefsStore.getInstance().getUserSessionId());
            StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
            waitFor(() -> a.homeData.isError());
            assertTrue(ShadowToast.showedToast(a.getString(R.string.error_need_update)));
            // Asking for an update sends the user to the market app. Where no market app answers
            // the intent, the last toast says so.
            assertEquals(a.getString(R.string.error_market_not_found), ShadowToast.getTextOfLatestToast());
            // After the full splash delay nothing has started, because the error path replaces the
            // normal move to the main screen. Back then closes the splash.
            idleFor(8000);
            assertNull(shadowOf(a).getNextStartedActivity());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        } finally {
            PrefsStore.getInstance().setChannelString(channel);
        }
    }

    /** An install whose manifest names no channel still opens. */
    @Test
    public void splashOpensWithNoStoredChannel() throws Exception {
        // A null channel is stored so the splash reads the same value as on an install whose
        // manifest gives none.
        PrefsStore.getInstance().setChannelString(null);
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertFalse(a.isFinishing());
    }
}
