// Stand-in for ijkplayer-java (tv.danmaku.ijk.media.player), a native (FFmpeg) player no Maven
// registry serves and which could not run here anyway. Written from the app's call sites.
//
// This player decodes nothing: it plays by the clock.
//  * Duration, found off the main thread during prepareAsync(), before onPrepared:
//      - a query parameter "duration=<seconds>" in the data source (e.g. http://h/v.mp4?duration=90)
//        gives that many seconds;
//      - otherwise the byte length of the resource counts as 1 byte = 1 ms of play: a local path or
//        file:// URL gives the file length; an http(s) URL gives the Content-Length of a HEAD
//        request (falling back to the headers of a GET); an IMediaDataSource gives getSize();
//      - when no length is known (e.g. a live stream) the duration is 0 and play never completes.
//    A missing file or an HTTP status >= 400 is reported to the OnErrorListener
//    (what = 1 MEDIA_ERROR_UNKNOWN, extra = -1004 MEDIA_ERROR_IO).
//  * Position = time elapsed since start() by SystemClock.uptimeMillis() while playing (capped at
//    the duration); pause() keeps it; seekTo() moves it. start() after completion replays from 0.
//  * onCompletion fires when the position reaches the duration. All listeners are called on the
//    main looper.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> selectedTracks = new HashSet<>();

    private String path;
    private IMediaDataSource dataSource;
    private SurfaceHolder display;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnInfoListener onInfo;
    private OnErrorListener onError;

    private boolean prepared;
    private boolean playing;
    private boolean completed;
    private boolean startWhenPrepared;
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

    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        this.path = path;
        this.dataSource = null;
    }

    public void setDataSource(IMediaDataSource mediaDataSource) {
        this.dataSource = mediaDataSource;
        this.path = null;
    }

    @Override
    public void prepareAsync() {
        final int myGeneration = generation;
        final String source = path;
        final IMediaDataSource media = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long found;
                try {
                    found = media != null ? Math.max(0, media.getSize()) : findDuration(source);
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
            boolean handled = onError != null && onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            if (!handled && onCompletion != null) {
                onCompletion.onCompletion(this);
            }
            return;
        }
        duration = found;
        prepared = true;
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
        if (startWhenPrepared) {
            start();
        }
    }

    /** Duration in ms for a path or URL, as described at the top of this file. */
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
        String lower = source.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            long length = httpLength(source, "HEAD");
            return length >= 0 ? length : Math.max(0, httpLength(source, "GET"));
        }
        if (lower.startsWith("file:")) {
            source = source.substring(5).replaceFirst("^//", "");
            int end = source.indexOf('?');
            if (end >= 0) {
                source = source.substring(0, end);
            }
        } else if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) {
            return 0; // other schemes (rtmp:, content:, ...): length unknown
        }
        File file = new File(source);
        if (!file.isFile()) {
            throw new IOException("no such file: " + source);
        }
        return file.length();
    }

    /** Content-Length of the resource, -1 if not given; IOException for an HTTP error status. */
    private static long httpLength(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            if (status >= 400) {
                if ("HEAD".equals(method)) {
                    return -1; // some servers refuse HEAD; the GET decides
                }
                throw new IOException("HTTP " + status + " for " + url);
            }
            String length = connection.getHeaderField("Content-Length");
            return length == null ? -1 : Long.parseLong(length.trim());
        } catch (NumberFormatException e) {
            return -1;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        if (playing) {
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
        startWhenPrepared = false;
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
        startWhenPrepared = false;
        basePosition = 0;
    }

    /** Back to a fresh player: no data source, duration 0; listeners are kept. */
    @Override
    public void reset() {
        stop();
        path = null;
        dataSource = null;
        duration = 0;
        selectedTracks.clear();
    }

    @Override
    public void release() {
        reset();
        display = null;
        onPrepared = null;
        onCompletion = null;
        onInfo = null;
        onError = null;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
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
        onInfo = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void selectTrack(int stream) {
        selectedTracks.add(stream);
    }

    public void deselectTrack(int stream) {
        selectedTracks.remove(stream);
    }

    /** Whether selectTrack(stream) was called and not undone by deselectTrack/reset. */
    public boolean isTrackSelected(int stream) {
        return selectedTracks.contains(stream);
    }
}
