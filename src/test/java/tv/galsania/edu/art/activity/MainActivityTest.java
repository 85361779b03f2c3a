/*
 * Drives the main screen on a landscape TV-sized screen with remote key events and checks the home
 * grid, the quit dialog and the clock widget. Each test runs against the shared test backend.
 * setUp clears the session and the cached home data so that every test starts logged out. open()
 * then repeats what the splash does: it loads home data before the activity is built and waits
 * until the grid is drawn and focused. press() and the explicit looper idling let the activity's
 * posted work finish before each assertion.
 */
package tv.galsania.edu.art.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.db.HistoryDao;
import app.dialog.QuitDialog;
import app.list.RequestStruct;
import app.support.HttpHelper;
import app.support.PrefsStore;
import app.support.StructCache;
import app.ui.fragment.HomeFragment;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructHomeNew;
import tv.galsania.edu.art.widget.ScrollerHome;
import tv.galsania.edu.art.widget.TextClock;

/**
 * The main screen and its home grid against the API replacement, driven with the remote's keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Gets the shared backend server so requests have somewhere to go; the network-error test
        // stops it through the same call and starts it again.
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
        // The cache is reset and homeNew is dropped so that open() builds and requests a fresh
        // home structure instead of reusing one loaded by an earlier test.
        StructCache.getInstance().reset();
        StructCache.getInstance().homeNew = null;
        // Without touch mode, views take focus as they do under a D-pad, so the grid's first cell
        // can hold focus and key events reach it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    private static HomeFragment home(MainActivity a) {
        // The home page is the first fragment the activity creates; the cast fails loudly if that
        // order changes.
        return (HomeFragment) a.fragments.get(0);
    }

    private static RecyclerView grid(MainActivity a) {
        // The grid is the RecyclerView inside the first child of the home scroll layout, which
        // must be a ScrollerHome.
        return ((ScrollerHome) home(a).scrollLayout.getChildAt(0)).recyclerView;
    }

    /** As after the splash: home data is in before the main screen opens; recent answers (empty) after. */
    private static ActivityController<MainActivity> open() throws Exception {
        // Home data is requested and awaited before the activity exists, so the main screen finds
        // it already loaded, as it does after the splash.
        StructHomeNew homeNew = StructCache.getInstance().getHomeNew();
        homeNew.request();
        waitFor(() -> homeNew.isNew());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The wait ends only when the fragment exists, the scroll layout is shown, the grid has
        // laid out cells and one of them holds focus; key presses sent earlier would have nowhere
        // to go.
        waitFor(() -> a.fragments.size() > 0 && home(a).scrollLayout.getVisibility() == View.VISIBLE
                && grid(a).getChildCount() > 0 && grid(a).findFocus() != null);
        return c;
    }

    private static void press(Activity a, int code) {
        // A full down and up pair is sent because click handling on key events fires on the up
        // event for DPAD_CENTER.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Idling the main looper runs anything the key handlers posted, such as starting an
        // activity, before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tileOpensItsCourseAndRecordsHistoryAndAnIconOpensItsList() throws Exception {
        MainActivity a = open().get();
        RecyclerView grid = grid(a);
        // The grid shows four fixed cells ahead of the course tiles, so with three courses in
        // mBean.datas the adapter counts 7.
        assertEquals(4 + StructCache.getInstance().getHomeNew().mBean.datas.size(), grid.getAdapter().getItemCount());
        // Moving right from the initially focused cell lands on the course tile whose id is 101,
        // and centre opens it.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent course = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseActivity.class.getName(), course.getComponent().getClassName());
        assertEquals("101", course.getStringExtra("id"));
        // Opening a tile also writes a history row for that course id.
        assertTrue(HistoryDao.getInstance(a).exists("101"));

        // Adapter position 2 is one of the fixed icon cells, and clicking it opens the course list
        // rather than a course.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(CourseListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainRunsThePhoneServerAndBackThenOkQuits() throws Exception {
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        assertNotNull(a.backgroundView.getBackground());
        // Creating the main screen starts the phone-facing HttpServer service; the matching stop
        // is checked after destroy.
        assertEquals(HttpServer.class.getName(), shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
        // The user detail stays unrequested until the login broadcast arrives; after it, its
        // status has moved off Status_Init.
        assertEquals(RequestStruct.Status.Status_Init, a.userDetail.getStatus());
        a.sendBroadcast(new Intent("tv.galsania.edu.art.LOGIN_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.userDetail.getStatus() != RequestStruct.Status.Status_Init);

        // The first back press only shows the quit dialog. Cancel closes it and leaves the
        // activity running, and a second back plus OK finishes it.
        press(a, KeyEvent.KEYCODE_BACK);
        QuitDialog quit = (QuitDialog) ShadowDialog.getLatestDialog();
        quit.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(quit.isShowing() || a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // Walking the controller through pause, stop and destroy is what stops the service, so the
        // stopped-service check has to come after it.
        c.pause().stop().destroy();
        assertEquals(HttpServer.class.getName(), shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheNetworkErrorWhenTheServerIsDown() throws Exception {
        Backend.server().stop();
        // With no retries and a zero timeout, the failed home request reports its error at once
        // instead of after backoff.
        HttpHelper.client.setMaxRetriesAndTimeout(0, 0);
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> a.fragments.size() > 0 && StructCache.getInstance().getHome().isError());
            // One second of looper time lets the fragment react to the error and switch from the
            // grid to the loading view with its message.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertEquals(View.INVISIBLE, home(a).scrollLayout.getVisibility());
            assertEquals(View.VISIBLE, home(a).loadingView.getVisibility());
            assertEquals(a.getString(R.string.error_network), home(a).loadingView.messageView.getText().toString());
        } finally {
            // The finally block restores the client's retry settings and restarts the server, so
            // later tests in the same process find the backend up.
            HttpHelper.client.setMaxRetriesAndTimeout(5, 1500);
            Backend.server().start();
        }
    }

    /** A clock taken off its screen stops watching the settings, so the resolver lets go of the screen. */
    @Test
    public void clockOffItsScreenStopsWatchingTheSettings() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TextClock clock = new TextClock(a);
        a.setContentView(clock);
        ((ViewGroup) clock.getParent()).removeView(clock);
        // Removing the clock detaches it, and detaching must unregister its observer from the
        // system settings URI; the shadow resolver lists what is still registered.
        assertFalse(shadowOf(a.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).contains(clock.settingsObserver));
    }
}
