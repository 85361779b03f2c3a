/*
 * Plays courses in CoursePlayerActivityNew and drives it with remote keys, the tool bar lists and
 * a form posted to the TV's own web server. course() and signUp() from Backend fetch course data
 * and make a logged-in user. play() sends the intent through a Parcel first, so the activity reads
 * its extras as it would on a device. until() is the main waiting tool: it advances the main
 * looper clock in 100 ms steps and checks the condition each time, with a 20 second real-time
 * limit. Finished parts, clarity choices, exercise answers and progress are read back either from
 * a second player start or from the server.
 */
package tv.galsania.edu.art.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.course;
import static tv.galsania.edu.art.Backend.signUp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.PayDialog;
import app.db.ExerciseDao;
import app.dialog.SingleExerciseDialog;
import app.support.PrefsStore;
import app.support.StructCache;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CourseActivity;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructCourse;

/**
 * The course player against the API replacement, on the ijkplayer and danmaku stand-ins, driven
 * by remote keys, the tool bar and the phone page.
 */
@RunWith(RobolectricTestRunner.class)
public class CoursePlayerActivityNewTest {

    @Before
    public void setUp() throws Exception {
        Backend.server();
        PrefsStore.getInstance().clearSessionId();
        // The cache is reset and the ExerciseDao singleton dropped, so stored exercise answers and
        // cached config do not carry between tests.
        StructCache.getInstance().reset();
        ExerciseDao.instance = null;
    }

    /** Runs the main looper, moving its clock on in steps, until the condition holds. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // The deadline is real time, while the looper clock jumps 100 ms per pass. A condition
        // that needs 20 s of playback takes about 200 passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            // The short real sleep gives background threads, such as HTTP calls and the player,
            // time to deliver results between looper steps.
            Thread.sleep(5);
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    private static CoursePlayerActivityNew play(StructCourse course, int index, int seek) {
        // The StructCourse goes in as the data extra, with the part index and a seek position.
        return play(new Intent().putExtra("data", course).putExtra("index", index).putExtra("seek", seek));
    }

    /** Starts the player on a parcelled copy of the intent, as the system hands it over. */
    private static CoursePlayerActivityNew play(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position is rewound so the Intent CREATOR reads from the start of what was just
        // written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The activity is built from the copy, so edits the player makes to its course never reach
        // the test's object.
        return Robolectric.buildActivity(CoursePlayerActivityNew.class, copy).setup().get();
    }

    private static IjkVideoView video(Activity a) {
        return (IjkVideoView) a.findViewById(R.id.videoView);
    }

    private static AndroidMediaController controller(Activity a) {
        return (AndroidMediaController) a.findViewById(R.id.controller);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(Activity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // 10 ms of looper time runs what the key handlers posted, such as focus moves and seeks.
        idle(10);
    }

    private static void clickRow(ListView list, int position) {
        // The row view is made with the adapter's getView so the click carries a real row, as a
        // selection from the list would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(10);
    }

    @Test
    public void freePartPlaysTheNextOnCompletionAndClosesAfterTheLast() throws Exception {
        StructCourse course = course("101");
        // Index 1 starts on the second part. The guide screen opens on the first play because
        // setUp does not mark it shown.
        CoursePlayerActivityNew a = play(course, 1, 0);
        assertEquals(PlayerGuideActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        IjkVideoView video = video(a);
        until(video::isPlaying);
        assertEquals("素描入门：线条与形体-立方体的结构", controller(a).videoTitle);
        assertEquals("Super HD", text(a, R.id.tools_clarity));

        // Idling for the whole duration plays the part to its end. Completion starts the next
        // part, and the end of the last one finishes with RESULT_OK.
        idle(video.getDuration());
        until(() -> video.isPlaying() && controller(a).videoTitle.endsWith("明暗五调子"));
        idle(video.getDuration());
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The course is fetched again after playing, and its watcher count must have grown by at
        // least 2, one for each part played.
        int hits = Integer.parseInt(course("101").mBean.data.info.watchers) - Integer.parseInt(course.mBean.data.info.watchers);
        assertTrue(String.valueOf(hits), hits >= 2);

        CoursePlayerActivityNew again = play(course("101"), 0, 0);
        // The guide is not shown on the second start, because the first run recorded it as shown.
        assertNull(shadowOf(again).getNextStartedActivity());
        PlayerGuideActivity guide = Robolectric.buildActivity(PlayerGuideActivity.class).setup().get();
        press(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void clarityChangeReplaysAtTheStoredClarityFromTheSamePlace() throws Exception {
        CoursePlayerActivityNew a = play(course("101"), 0, 0);
        IjkVideoView video = video(a);
        until(video::isPlaying);
        // Five seconds of playback give a position that the clarity change must keep.
        idle(5000);
        // MENU opens the tool bar, and two presses left move focus onto the clarity list.
        press(a, KeyEvent.KEYCODE_MENU);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        ListView clarities = (ListView) a.findViewById(R.id.list_clarity);
        assertTrue(clarities.hasFocus());
        assertEquals(3, clarities.getAdapter().getCount());
        // Row 1 of the three clarities is HD. It is stored as hd and is used again when the next
        // player starts.
        clickRow(clarities, 1);
        assertEquals("HD", text(a, R.id.tools_clarity));
        assertEquals("hd", PrefsStore.getInstance().getClarity());
        until(video::isPlaying);
        // The replay after the clarity change resumes at the old position or later, not from the
        // start.
        assertTrue(String.valueOf(video.getCurrentPosition()), video.getCurrentPosition() >= 5000);

        a.finish();
        CoursePlayerActivityNew next = play(course("101"), 1, 0);
        until(video(next)::isPlaying);
        assertEquals("HD", text(next, R.id.tools_clarity));
    }

    @Test
    public void remoteKeysPauseSeekOpenTheToolBarAndBackLeavesOnTheSecondPress() throws Exception {
        CoursePlayerActivityNew a = play(course("101"), 0, 0);
        IjkVideoView video = video(a);
        until(video::isPlaying);
        // Centre toggles pause and play.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video.isPaused());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(video.isPlaying());

        int before = video.getCurrentPosition();
        // One press right seeks forward by at least 15 s, and one press left brings the position
        // back below that.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idle(500);
        assertTrue(video.getCurrentPosition() >= before + 15000);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        idle(500);
        assertTrue(video.getCurrentPosition() < before + 15000);

        ListView parts = (ListView) a.findViewById(R.id.list_parts);
        // Up opens the tool bar with focus on the parts list. After 10 s with no keys the bar
        // hides, and the list stops taking focus.
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(parts.hasFocus());
        idle(10000);
        assertFalse(parts.isFocusable());

        // Each back press undoes one layer: first the tool bar, then the controller. On the bare
        // video, the first back is held back and the second leaves.
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(parts.isFocusable());
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(parts.isFocusable());
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(controller(a).isShowing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(controller(a).isShowing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void barrageFromThePhonePageReachesTheServerAndTheView() throws Exception {
        // The phone-facing HttpServer runs as a service here, and the finally block destroys it so
        // its port is free for later tests.
        ServiceController<HttpServer> service = Robolectric.buildService(HttpServer.class).create();
        try {
            CoursePlayerActivityNew a = play(course("101"), 0, 0);
            assertTrue(((ImageView) a.findViewById(R.id.qr_code)).getDrawable() != null);
            DanmakuSurfaceView danmaku = (DanmakuSurfaceView) a.findViewById(R.id.danmaku);
            // The player loads the part's stored barrage before anything is posted, and at least
            // two entries must be there first.
            until(() -> danmaku.isPrepared() && danmaku.danmakus.size() >= 2);
            assertEquals("开始学习！", danmaku.danmakus.get(0).text);
            int loaded = danmaku.danmakus.size();

            // A nanoTime suffix makes the text unique, so finding it on the server proves this
            // test's post arrived.
            String text = "phone-" + System.nanoTime();
            postFromPhone("barrage=" + text);
            until(() -> Backend.get("/barrage?vid=10101").contains(text));
            // The posted entry is added after the ones loaded at start, so it sits at the index
            // equal to the earlier count.
            BaseDanmaku shown = danmaku.danmakus.get(loaded);
            assertEquals(text, shown.text);

            // The switch turns barrage off both in the stored preference and in the view.
            a.findViewById(R.id.barrage_switch).performClick();
            assertFalse(PrefsStore.getInstance().isBarrageEnabled());
            assertFalse(danmaku.isDanmakuShown());
        } finally {
            service.destroy();
        }
    }

    /** Posts the barrage form to the TV's own web server from another thread, as a phone does. */
    private static void postFromPhone(String form) throws Exception {
        final String[] done = new String[1];
        // The request runs on its own thread, so the test thread stays free to run the main looper
        // in until while the request is in flight.
        Thread phone = new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + HttpServer.PORT + "/barrage").openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = conn.getInputStream()) {
                    // The response body is read to the end so the exchange completes before
                    // success is reported.
                    while (in.read() >= 0) {
                        // drain
                    }
                }
                done[0] = "ok";
            } catch (Exception e) {
                // Any exception's text is passed back in place of "ok", so the assertion below
                // shows what went wrong.
                done[0] = e.toString();
            }
        });
        phone.start();
        until(() -> done[0] != null);
        assertEquals("ok", done[0]);
    }

    @Test
    public void exerciseAnswerIsSavedAndReadBackOnTheNextStart() throws Exception {
        CoursePlayerActivityNew a = play(course("101"), 1, 0);
        IjkVideoView video = video(a);
        ListView exercises = (ListView) a.findViewById(R.id.list_exercise);
        // Play, the two exercise rows and the config must all be ready before the rows are used.
        until(() -> video.isPlaying() && exercises.getAdapter().getCount() == 2 && StructCache.getInstance().getConfig().isNew());
        assertEquals("Exercises off", ((TextView) exercises.getAdapter().getView(0, null, exercises).findViewById(R.id.text)).getText().toString());
        // Row 0 turns exercises off, which stores status 0.
        clickRow(exercises, 0);
        assertEquals(0, PrefsStore.getInstance().getExerciseStatus());
        PlayerSeekBar seekBar = (PlayerSeekBar) controller(a).progressBar;
        // The first seek-bar mark is at 60 s of the video on a 1000-step scale: a 300000 ms video
        // puts it at 200.
        assertEquals(60000L * 1000 / video.getDuration(), seekBar.points[0]);

        // Row 1 opens an exercise, which pauses the video until the dialog closes.
        clickRow(exercises, 1);
        SingleExerciseDialog dialog = (SingleExerciseDialog) ShadowDialog.getLatestDialog();
        assertTrue(video.isPaused());
        // Picks the option after the correct one, wrapping at four: correct 3 gives 0. The option
        // buttons start at child 1 of the container, hence the extra one.
        int wrong = (dialog.findAnswerPosition(0) + 1) % 4;
        dialog.controlsContainer.getChildAt(wrong + 1).performClick();
        dialog.closeButton.performClick();
        idle(10);
        assertTrue(video.isPlaying());
        a.finish();

        CoursePlayerActivityNew next = play(course("101"), 1, 0);
        ListView list = (ListView) next.findViewById(R.id.list_exercise);
        until(() -> list.getAdapter().getCount() == 2);
        // On the next start, the row of the answered exercise shows as checked, read back from
        // what ExerciseDao stored.
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).isChecked());
    }

    @Test
    public void resultCarriesProgressBackToCourseActivityAndPlayTimeReachesTheServer() throws Exception {
        // Progress and play time are stored only for a logged-in user, so an account is made
        // first.
        signUp();
        String session = PrefsStore.getInstance().getUserSessionId();
        CourseActivity detail = Robolectric.buildActivity(CourseActivity.class,
                new Intent().putExtra("id", "101").putExtra("title", "T")).setup().get();
        Backend.waitFor(() -> detail.course.isNew());
        // Choosing part 2 from the detail page returns the intent that page started for a result,
        // with the same extras the real player gets.
        ShadowActivity.IntentForResult started = choosePart(detail, 2);

        CoursePlayerActivityNew a = play(started.intent);
        until(video(a)::isPlaying);
        // Twenty seconds of playback make a position in whole seconds that must reach the detail
        // page and the server.
        idle(20000);
        int position = video(a).getCurrentPosition() / 1000;
        assertTrue(position >= 20);
        a.finish();
        // The player's result is passed back to the detail page, which updates that part's
        // learn_progress and the last watched vid.
        shadowOf(detail).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertEquals(position, detail.course.mBean.data.video_list.get(2).learn_progress);
        assertEquals("10103", detail.course.mBean.data.info.last_watch_info.vid);
        CoursePlayerActivityNew resumed = play(choosePart(detail, 2).intent);
        until(video(resumed)::isPlaying);
        // The second play of part 2 resumes from the stored progress, within 10 s of where it
        // stopped.
        assertTrue(video(resumed).getCurrentPosition() >= (position - 10) * 1000);
        Matcher watched = Pattern.compile("\"watch_time\":\"(\\d+)\"").matcher(Backend.get("/user/detail?PHPSESSID=" + session));
        assertTrue(watched.find() && Integer.parseInt(watched.group(1)) >= position);

        String recent = Backend.get("/recent?PHPSESSID=" + session);
        // The server's recent list and course detail hold the same second count the app sent.
        assertTrue(recent, recent.contains("\"vid\":10103") && recent.contains("\"watchtime\":" + position));
        assertTrue(Backend.get("/course?tvid=101&PHPSESSID=" + session).contains("\"learn_progress\":" + position));
    }

    private static ShadowActivity.IntentForResult choosePart(CourseActivity detail, int index) {
        // The play button shows a dialog listing the parts, and clicking a row starts the player
        // for a result.
        detail.play.performClick();
        idle(10);
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle(10);
        return shadowOf(detail).getNextStartedActivityForResult();
    }

    @Test
    public void gateSendsToLoginOrPaymentAndTheServerRefusesAnUnpaidPart() throws Exception {
        PrefsStore.getInstance().markPlayerGuideShown();
        // Course 102 is not paid for. Logged out, the player asks for login with request code 1
        // and finishes.
        CoursePlayerActivityNew a = play(course("102"), 1, 0);
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);
        assertTrue(a.isFinishing());

        signUp();
        // Logged in but unpaid, the player shows a PayDialog and stays open.
        CoursePlayerActivityNew b = play(course("102"), 1, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertFalse(b.isFinishing());

        StructCourse tampered = course("102");
        // has_pay is changed only in the local course. The player gets past its own check, but the
        // server refuses the part, and the player finishes without playing.
        tampered.mBean.data.info.has_pay = 1;
        CoursePlayerActivityNew c = play(tampered, 1, 0);
        until(c::isFinishing);
        assertFalse(video(c).isPlaying());
    }

    @Test
    public void playbackPausesWhileStoppedAndGoesOnWhenBack() throws Exception {
        // Marking the guide shown keeps the guide screen from opening over the player.
        PrefsStore.getInstance().markPlayerGuideShown();
        ActivityController<CoursePlayerActivityNew> player = Robolectric.buildActivity(CoursePlayerActivityNew.class,
                new Intent().putExtra("data", course("101")).putExtra("index", 0)).setup();
        IjkVideoView video = video(player.get());
        until(video::isPlaying);
        // Stopping the activity pauses the video, and restarting and resuming it plays again.
        player.pause().stop();
        assertFalse(video.isPlaying());
        player.restart().resume();
        assertTrue(video.isPlaying());
    }
}
