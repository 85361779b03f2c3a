// Stand-in for ijkplayer-java (tv.danmaku.ijk.media.player), a native (FFmpeg) player no Maven
// registry serves and which could not run here anyway. Written from the app's call sites.
//
// This player decodes nothing: it plays by the clock.
//  * Duration, found off the main thread during prepareAsync(), before onPrepared:
//      - a query parameter "duration=<seconds>" in the URL (e.g. http://h/v.mp4?duration=90) gives
//        that many seconds;
//      - otherwise the Content-Length of a HEAD request counts as 1 byte = 1 ms of play;
//      - when no length is known (e.g. a live stream) the duration is 0 and play never completes.
//    An unreachable URL or an HTTP status >= 400 completes at once (onCompletion).
//  * Position = time elapsed since start() by SystemClock.uptimeMillis() while playing (capped at
//    the duration); pause() keeps it; seekTo() moves it. start() after completion replays from 0.
//  * onCompletion fires when the position reaches the duration. All listeners are called on the
//    main looper.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String path;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;

    private boolean prepared;
    private boolean playing;
    private boolean completed;
    /** Bumped by reset/stop/release so results of an earlier prepareAsync are dropped. */
    private int generation;
    private long duration;
    /** Position at the last start/seek/pause, and the uptime it was taken at. */
    private long basePosition;
    private long baseUptime;

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            long position = getCurrentPosition();
            if (position < duration) {
                mainHandler.postDelayed(this, duration - position);
                return;
            }
            basePosition = duration;
            playing = false;
            completed = true;
            if (onCompletion != null) {
                onCompletion.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    /**
     * Does nothing and ignores the loader here, while ijkplayer loads its native libraries once,
     * through the given loader when one is passed.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    /**
     * Both profiling calls have empty bodies in this stub, where ijkplayer hands them to native
     * code.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    /**
     * Only keeps the string until prepareAsync() reads it, whereas ijkplayer passes the source to
     * its native player straight away.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        final int myGeneration = generation;
        final String source = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long found;
                try {
                    found = findDuration(source);
                } catch (IOException | RuntimeException e) {
                    found = -1;
                }
                final long result = found;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myGeneration == generation) {
                            onPrepareDone(result);
                        }
                    }
                });
            }
        }, "IjkMediaPlayer-prepare").start();
    }

    private void onPrepareDone(long found) {
        if (found < 0) {
            if (onCompletion != null) {
                onCompletion.onCompletion(this);
            }
            return;
        }
        duration = found;
        prepared = true;
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
    }

    /** Duration in ms for a URL, as described at the top of this file. */
    static long findDuration(String source) throws IOException {
        if (source == null) {
            throw new IOException("no data source");
        }
        int query = source.indexOf('?');
        if (query >= 0) {
            for (String pair : source.substring(query + 1).split("[&#]")) {
                if (pair.startsWith("duration=")) {
                    try {
                        return Math.max(0, Math.round(Double.parseDouble(pair.substring(9)) * 1000));
                    } catch (NumberFormatException ignored) {
                        // fall through to the byte length
                    }
                }
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + source);
            }
            String length = connection.getHeaderField("Content-Length");
            return length == null ? 0 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return 0;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (completed) {
            completed = false;
            basePosition = 0;
        }
        playing = true;
        baseUptime = SystemClock.uptimeMillis();
        scheduleCompletion();
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        basePosition = getCurrentPosition();
        playing = false;
        mainHandler.removeCallbacks(completionCheck);
    }

    @Override
    public void seekTo(long msec) {
        long position = Math.max(0, msec);
        if (duration > 0) {
            position = Math.min(position, duration);
        }
        basePosition = position;
        baseUptime = SystemClock.uptimeMillis();
        completed = false;
        if (playing) {
            scheduleCompletion();
        }
    }

    private void scheduleCompletion() {
        mainHandler.removeCallbacks(completionCheck);
        if (duration > 0) {
            mainHandler.postDelayed(completionCheck, Math.max(0, duration - basePosition));
        }
    }

    @Override
    public long getCurrentPosition() {
        long position = basePosition;
        if (playing) {
            position += SystemClock.uptimeMillis() - baseUptime;
            if (duration > 0) {
                position = Math.min(position, duration);
            }
        }
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** Stops play; prepareAsync() is needed before it can start again. */
    @Override
    public void stop() {
        generation++;
        mainHandler.removeCallbacks(completionCheck);
        prepared = false;
        playing = false;
        completed = false;
        basePosition = 0;
    }

    /** Back to a fresh player: no data source, duration 0; listeners are kept. */
    @Override
    public void reset() {
        stop();
        path = null;
        duration = 0;
    }

    @Override
    public void release() {
        reset();
        onPrepared = null;
        onCompletion = null;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Nothing is drawn.
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // No buffering or other info is reported.
    }

    /** The stand-in plays no tracks, so choosing one changes nothing. */
    public void selectTrack(int stream) {
    }

    /**
     * Empty here, unlike ijkplayer, which tells its native player to stop using that stream.
     */
    public void deselectTrack(int stream) {
    }
}
