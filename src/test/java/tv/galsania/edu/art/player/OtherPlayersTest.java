/*
 * Drives the live player, the two course players and two drawing widgets under Robolectric against
 * the local Backend server, checking key and touch handling, part changes, login and purchase
 * gates, and play-time reporting. setUp starts the backend and leaves each test signed out, then a
 * test builds an activity with play or Robolectric.buildActivity and moves the paused main looper
 * on with idleFor or until so delayed tasks run. Player A only starts once surfaceCreated hands it
 * a surface. MediaPlayer instances are collected through a ShadowMediaPlayer create listener and
 * checked with playing. GrowingTrafficStats replaces TrafficStats only in the test that declares
 * it.
 */
package tv.galsania.edu.art.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galsania.edu.art.Backend.course;
import static tv.galsania.edu.art.Backend.signUp;
import static tv.galsania.edu.art.Backend.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import app.danmaku.DanmakuFragmentPlayer;
import app.danmaku.PlayerActivity;
import app.danmaku.VideoController;
import app.dialog.PayDialog;
import app.media.player.FileMediaDataSource;
import app.support.PrefsStore;
import tv.galsania.edu.art.Backend;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;

/**
 * The live player and the two older course players (A: activity.CoursePlayerActivity on
 * VideoPlayer, B: player.CoursePlayerActivity on VideoView), against the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherPlayersTest {
    /**
     * Prefix of every media URL the backend serves; playing and the path asserts build expected
     * sources as BASE plus part id plus a clarity suffix such as _shd.mp4 or _hd.mp4.
     */
    private static final String BASE = "http://127.0.0.1:" + Backend.PORT + "/api/file/";

    /** Traffic counters that grow, as on a device; Robolectric reports them unsupported. */
    @Implements(TrafficStats.class)
    public static class GrowingTrafficStats {
        /**
         * Running total handed out by getTotalRxBytes; it is static and never reset here, so it
         * keeps growing across calls.
         */
        static long rx;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // The per-uid count stays constant at 1, so only the total counter shows growth.
            return 1;
        }

        @Implementation
        protected static synchronized long getTotalRxBytes() {
            // Each call adds 1 << 20 (1048576) before returning, so two readings always differ by
            // a whole MiB; synchronized keeps the read-modify-write whole if two threads sample at
            // once.
            return rx += 1 << 20;
        }
    }

    @Before
    public void setUp() throws Exception {
        Backend.server();
        // Clearing the session starts every test signed out, so paid parts take the login path
        // unless a test calls signUp; the player guide is marked as already seen.
        PrefsStore.getInstance().clearSessionId();
        PrefsStore.getInstance().markPlayerGuideShown();
    }

    private static void press(Activity a, int code) {
        // Sends both edges, so a handler that acts on either ACTION_DOWN or ACTION_UP sees exactly
        // one press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static void idleFor(long ms) {
        // In Robolectric's paused looper mode, posted and delayed main-thread tasks run only when
        // the clock is moved on like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like waitFor, but moves the main looper's clock on in steps, for delayed tasks. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // Each poll moves the clock 100 ms before checking, so a condition that waits on a 5 s
        // delayed task comes true after about 50 polls.
        waitFor(() -> {
            idleFor(100);
            return condition.call();
        });
    }


    /** Starts a player with CourseActivity's extras for a part. */
    private static <T extends Activity> T play(Class<T> player, StructCourse course, int index) {
        // A seek of 0 starts the part at its beginning; the hour-long test builds its own intent
        // with a later seek.
        Intent intent = new Intent().putExtra("index", index).putExtra("data", course).putExtra("seek", 0);
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        return Robolectric.buildActivity(player, intent).setup().get();
    }

    /** Robolectric never creates player A's surface; the platform would, and that starts play. */
    private static void surfaceCreated(PlayerActivity a) {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy returns the surface for getSurface and null for every other SurfaceHolder
        // method, so any call with a primitive return, such as isCreating, would throw a
        // NullPointerException when unboxed.
        a.playerFragment.getController().surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (p, m, args) -> m.getName().equals("getSurface") ? surface : null));
    }

    private static boolean playing(List<MediaPlayer> players, String vid) {
        // Looks only at the first player created, so the tests that move on to another part expect
        // that same MediaPlayer to be reused with a new data source.
        return !players.isEmpty() && players.get(0).isPlaying()
                && DataSource.toDataSource(BASE + vid + "_shd.mp4").equals(shadowOf(players.get(0)).getDataSource());
    }

    private static int watchTime(String session) throws Exception {
        String json = Backend.get("/user/detail?PHPSESSID=" + session);
        // A DOTALL regex keeps only the quoted digits of watch_time, so text containing
        // "watch_time":"42" becomes 42; if the field is missing, the whole JSON survives and
        // parseInt throws NumberFormatException.
        return Integer.parseInt(json.replaceAll("(?s).*\"watch_time\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void livePlaysUrlWithKeysAndBackHidesThenTwoBacksClose() throws Exception {
        // The duration query sets the length of the stream, in seconds, that the backend serves.
        Intent intent = new Intent().putExtra("url", BASE + "live.mp4?duration=600").putExtra("title", "Live");
        LivePlayerActivity a = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        waitFor(() -> a.videoView.isPlaying());
        assertEquals("Live", a.controller.videoTitle);
        // One right press is expected to move the position to at least 15000 ms once half a second
        // of looper time has passed.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        idleFor(500);
        assertTrue(a.videoView.getCurrentPosition() >= 15000);
        // Center pauses, center again resumes, and a third center is expected to leave the
        // controller showing.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(a.videoView.isPlaying());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.videoView.isPlaying());
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.controller.isShowing());
        // Back first hides the controller; the next back keeps the activity open, and only the
        // back after that finishes it.
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.controller.isShowing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(shadows = GrowingTrafficStats.class)
    public void playerAPlaysFreePartsInTurnAndReportsPlayTime() throws Exception {
        // Signing up and buying course 101 makes this a paying user, which the later check on the
        // next part's start position relies on.
        signUp();
        String session = PrefsStore.getInstance().getUserSessionId();
        StructBuy buy = new StructBuy(StructBuy.TYPE_BUY, "101", false);
        buy.request();
        // The test waits for the purchase request to answer before any player starts.
        waitFor(buy::isNew);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports 60000 ms with no preparation delay, so the part prepares at once
        // and idleFor(60000) below plays it out.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        tv.galsania.edu.art.activity.CoursePlayerActivity a = play(
                tv.galsania.edu.art.activity.CoursePlayerActivity.class, course("101"), 0);
        // Player A hosts its video in a DanmakuFragmentPlayer fragment.
        assertTrue(a.playerFragment instanceof DanmakuFragmentPlayer);
        surfaceCreated(a);
        until(() -> playing(players, "10101"));
        // The part starts near 0 because the intent's seek was 0.
        assertTrue(players.get(0).getCurrentPosition() < 5000);
        // Blanking the speed label and waiting for new text proves the rate display is refreshed
        // while playing; the growing traffic counter gives it a reading each time.
        TextView speed = (TextView) a.findViewById(R.id.speed);
        speed.setText("");
        waitFor(() -> speed.length() > 0);  // a second of play counted

        // A full 60000 ms of clock reaches the end of the first part, so playback moves on to part
        // 10102.
        idleFor(60000);
        until(() -> playing(players, "10102"));
        assertTrue(players.get(0).getCurrentPosition() >= 5000);  // a paid user's next part
        // By now the activity has set RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The play time must show up in the server's watch_time for this session.
        waitFor(() -> watchTime(session) > 0);
    }

    @Test
    public void playerBPlaysFreePartAndMovesOnAtCompletion() throws Exception {
        CoursePlayerActivity a = play(CoursePlayerActivity.class, course("101"), 0);
        ShadowVideoView video = shadowOf(a.videoView);
        // Player B fetches the part URL itself; once urlRequest has an answer, a second of looper
        // time lets the VideoView start.
        waitFor(() -> a.urlRequest.isNew());
        idleFor(1000);
        assertEquals(BASE + "10101_shd.mp4", video.getVideoPath());
        assertTrue(a.videoView.isPlaying());

        // The completion listener is called with a null MediaPlayer, so moving to the next part
        // must not use that argument.
        video.getOnCompletionListener().onCompletion(null);
        // The same request object serves the next part, so the wait checks both its part id and
        // that it has answered again.
        waitFor(() -> "10102".equals(a.urlRequest.mPartId) && a.urlRequest.isNew());
        idleFor(1000);
        assertEquals(BASE + "10102_shd.mp4", video.getVideoPath());
        assertTrue(a.videoView.isPlaying());
    }

    @Test
    public void paidPartAsksLoginAndClosesThenOffersPurchase() throws Exception {
        // Part 1 of course 402 is paid; while signed out, both players must start LoginActivity
        // for a result and finish.
        StructCourse course = course("402");
        tv.galsania.edu.art.activity.CoursePlayerActivity a = play(
                tv.galsania.edu.art.activity.CoursePlayerActivity.class, course, 1);
        surfaceCreated(a);
        CoursePlayerActivity b = play(CoursePlayerActivity.class, course, 1);
        for (Activity player : new Activity[] {a, b}) {
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(player).getNextStartedActivityForResult().intent.getComponent().getClassName());
            assertTrue(player.isFinishing());
        }
        // Neither player's urlRequest has left its lazy state after the refusal.
        assertTrue(a.urlRequest.isLazy() && b.urlRequest.isLazy());

        // Once signed in without buying, the same part brings up PayDialog instead, and player A
        // stays open.
        signUp();
        a = play(tv.galsania.edu.art.activity.CoursePlayerActivity.class, course("402"), 1);
        surfaceCreated(a);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertFalse(a.isFinishing());
        assertTrue(a.urlRequest.isLazy());
        // Dismissing A's dialog first means getLatestDialog next returns the dialog that B shows.
        ShadowDialog.getLatestDialog().dismiss();
        b = play(CoursePlayerActivity.class, course("402"), 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertTrue(b.urlRequest.isLazy());
        ShadowDialog.getLatestDialog().dismiss();
        // Player B finishes only after its dialog is dismissed and the main looper has run the
        // work that follows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());
    }

    /** Player A on a TV-wide screen, an hour-long part resumed at 40:00: the seek label stays over the bar. */
    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void playerASeekLabelOfAnHourLongPartStaysOverTheBar() throws Exception {
        // Every source reports an hour, 3600000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // A seek of 2400000 ms is the 40:00 resume point.
        Intent intent = new Intent().putExtra("index", 0).putExtra("data", course("101")).putExtra("seek", 2400000);
        tv.galsania.edu.art.activity.CoursePlayerActivity a = Robolectric.buildActivity(
                tv.galsania.edu.art.activity.CoursePlayerActivity.class, intent).setup().get();
        surfaceCreated(a);
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.progress);
        // The bar's max matches the duration once the part has prepared.
        until(() -> bar.getMax() == 3600000);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);  // shows the bar
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);  // seeks 15 s on
        // After the seek the label marks 40:15 of 60:00, about 67% along, so its translationX must
        // lie strictly between the bar's left and right edges.
        float x = a.findViewById(R.id.seekto).getTranslationX();
        assertTrue(x + " on " + bar.getLeft() + ".." + bar.getRight(), x > bar.getLeft() && x < bar.getRight());
    }

    /**
     * Player A: a view rebuilt while its bars showed starts with them hidden, so pausing shows them
     * again; the barrage receiver takes no broadcasts from other apps.
     */
    @Test
    public void playerARebuiltViewShowsItsBarsOnPauseAndKeepsBarragesToItself() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        tv.galsania.edu.art.activity.CoursePlayerActivity a = play(
                tv.galsania.edu.art.activity.CoursePlayerActivity.class, course("101"), 0);
        surfaceCreated(a);
        until(() -> playing(players, "10101"));
        idleFor(6000);  // the bars shown at the start hide again
        // This press shows the bars again, so they are up when the fragment's view is rebuilt.
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        DanmakuFragmentPlayer fragment = (DanmakuFragmentPlayer) a.playerFragment;
        // Detaching and then attaching destroys and recreates the fragment's view while keeping
        // the same fragment; commitNow applies each step at once.
        a.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        idleFor(1000);
        // Center pauses; one second later control_top must sit at translationY 0, its shown place.
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        idleFor(1000);
        assertEquals(0, a.findViewById(R.id.control_top).getTranslationY(), 0);

        // The fragment's barrage receiver must be registered with the RECEIVER_NOT_EXPORTED flag
        // set.
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver
                == fragment.barrageReceiver && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
    }

    /** Player A: the surface goes while a part still prepares; once it is back, a part picked loads at once. */
    @Test
    public void playerALoadsAPartPickedAfterTheSurfaceWentDuringPrepare() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A negative preparation delay keeps each shadow player preparing until it is told
        // otherwise, so the surface can go away in the middle of prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
        tv.galsania.edu.art.activity.CoursePlayerActivity a = play(
                tv.galsania.edu.art.activity.CoursePlayerActivity.class, course("101"), 0);
        DataSource part = DataSource.toDataSource(BASE + "10101_shd.mp4");
        surfaceCreated(a);
        // Waits only until the data source is set, because preparation never finishes here.
        until(() -> part.equals(shadowOf(players.get(0)).getDataSource()));
        // Passing null as the holder means the destroy path must not touch its argument.
        a.playerFragment.getController().surfaceDestroyed(null);
        surfaceCreated(a);
        // Picking part 0 must create a second MediaPlayer and set its source with no looper time,
        // because the assert follows the call directly.
        a.playIndex(0);
        assertEquals(part, shadowOf(players.get(1)).getDataSource());
    }

    /** Live player: once the stream is released, the play, pause and seek keys do nothing. */
    @Test
    public void liveKeysAfterTheStreamIsReleasedDoNothing() throws Exception {
        Intent intent = new Intent().putExtra("url", BASE + "live.mp4?duration=600").putExtra("title", "Live");
        LivePlayerActivity a = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        waitFor(() -> a.videoView.isPlaying());
        // Releases the stream while the activity stays open; none of the keys sent next may start
        // it again.
        a.releasePlayer();
        for (int code : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT}) {
            press(a, code);
        }
        idleFor(1000);
        assertFalse(a.videoView.isPlaying());
    }

    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        // All events share down time t. The five MOVE events 20 ms apart land at 20%, 40% … 100%
        // of the way, and UP comes at t + 120, so a swipe from x 0 to x 100 moves through 20, 40,
        // 60, 80 and 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Live player of a five-minute video, by touch: a swipe across the middle seeks one step, a
     * later brightness swipe starts from the screen's brightness, and touching the seek bar
     * without moving leaves the position.
     */
    @Test
    public void liveTouchSeeksOneStepKeepsBrightnessAndAStillTouchOnTheBarStays() throws Exception {
        Intent intent = new Intent().putExtra("url", BASE + "live.mp4?duration=300").putExtra("title", "Live");
        LivePlayerActivity a = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        // SCREEN_BRIGHTNESS runs from 0 to 255, so 128 is about 0.50 as a window brightness.
        Settings.System.putInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        waitFor(() -> a.videoView.isPlaying());
        // Plays 30 s first so the start position sits well inside the 300 s stream.
        idleFor(30000);
        VideoController c = a.controller;
        int w = c.getWidth();
        int h = c.getHeight();
        int start = a.videoView.getCurrentPosition();
        // The swipe runs from mid-screen to 90% of the width and is expected to add one 20000 ms
        // step, within 1000 ms.
        swipe(c, w / 2f, h / 2f, w * 0.9f, h / 2f);
        assertEquals(start + 20000, a.videoView.getCurrentPosition(), 1000);

        // An upward swipe of a tenth of the height on the left edge, starting from about 0.50,
        // must land near 0.6; a start from any other value would fail the assert.
        swipe(c, w / 10f, h * 0.6f, w / 10f, h * 0.5f);
        assertEquals(0.6f, a.getWindow().getAttributes().screenBrightness, 0.02f);

        // c.new SeekListener() builds a listener bound to this controller; tracking that starts
        // and stops with no progress change must leave the position within 1000 ms.
        SeekBar.OnSeekBarChangeListener listener = c.new SeekListener();
        int position = a.videoView.getCurrentPosition();
        listener.onStartTrackingTouch(new SeekBar(a));
        listener.onStopTrackingTouch(new SeekBar(a));
        assertEquals(position, a.videoView.getCurrentPosition(), 1000);
    }

    @Test
    public void fileSourceReadsIntoTheBufferAtTheOffsetAsked() throws Exception {
        File file = File.createTempFile("media", ".bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        FileMediaDataSource source = new FileMediaDataSource(file);
        byte[] buffer = new byte[6];
        // readAt(1, buffer, 2, 3) reads 3 bytes from file offset 1, which are 2, 3 and 4, into
        // buffer[2..4] and returns the count 3; the other slots stay 0.
        assertEquals(3, source.readAt(1, buffer, 2, 3));
        source.close();
        assertArrayEquals(new byte[] {0, 0, 2, 3, 4, 0}, buffer);
    }

    @Test
    public void liveStreamPausesWhileStoppedAndPlaysOnWhenBack() throws Exception {
        Intent intent = new Intent().putExtra("url", BASE + "live.mp4?duration=600").putExtra("title", "Live");
        ActivityController<LivePlayerActivity> live = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        waitFor(() -> live.get().videoView.isPlaying());
        // Pause and then stop must halt the VideoView, and restart with resume must start it again
        // with no other call.
        live.pause().stop();
        assertFalse(live.get().videoView.isPlaying());
        live.restart().resume();
        assertTrue(live.get().videoView.isPlaying());
    }

    @Test
    public void playerBClarityChangeGoesOnFromTheSamePlace() throws Exception {
        CoursePlayerActivity a = play(CoursePlayerActivity.class, course("101"), 0);
        waitFor(() -> a.urlRequest.isNew());
        idleFor(1000);
        // Seeks to 20 s and then clicks list item 1; the path must switch to the _hd file while
        // the position stays at 20000.
        a.videoView.seekTo(20000);
        ListView clarities = a.clarityList;
        clarities.performItemClick(clarities.getAdapter().getView(1, null, clarities), 1, 1);
        assertEquals(BASE + "10101_hd.mp4", shadowOf(a.videoView).getVideoPath());
        assertEquals(20000, a.videoView.getCurrentPosition());
    }

    @Test
    public void seekBarMarkersAndWheelTextLinesAreDrawnInPlace() {
        List<float[]> drawn = new ArrayList<>();
        // This canvas records each circle centre and text origin in call order instead of drawing
        // them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 120, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                drawn.add(new float[] {cx, cy});
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(new float[] {x, y});
            }
        };
        PlayerSeekBar bar = new PlayerSeekBar(RuntimeEnvironment.getApplication(), null);
        // The bar is laid out 1200 px wide, and 2400000 of 3600000 is two thirds, or 800 px, so
        // the marker circle is expected at 800 plus gap_tiny, within 1 px.
        bar.layout(0, 0, 1200, 20);
        bar.setMax(3600000);  // an hour-long part in ms, a marker at 40 minutes
        bar.setPoints(new int[] {2400000});
        bar.draw(canvas);
        int r = bar.getResources().getDimensionPixelOffset(R.dimen.gap_tiny);
        assertEquals(800 + r, drawn.get(0)[0], 1);

        drawn.clear();
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication(), null);
        wheel.textPaint = new Paint() {  // font metrics, which legacy graphics leave at 0
            @Override
            public float ascent() {
                return -16;
            }

            @Override
            public float descent() {
                return 4;
            }
        };
        // The two text lines must be drawn with baselines 20 px apart, which is descent minus
        // ascent, 4 − (−16).
        wheel.layout(0, 0, 120, 120);
        wheel.setText("120\nKB/s");
        wheel.draw(canvas);
        assertEquals(2, drawn.size());
        assertEquals(20, drawn.get(1)[1] - drawn.get(0)[1], 0);
    }
}
