// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * A comment ("danmaku") layer over the video. This stand-in does not draw: it keeps the comments
 * it is given in {@link #danmakus} (each with its {@code time}), a comment clock, and its
 * shown / paused / prepared state.
 *
 * prepare(parser) hands the parser this view's displayer and timer, loads the parser's comments
 * (replacing any earlier ones) and then, on the main looper, becomes prepared and calls
 * Callback.prepared(). The clock (getCurrentTime) starts at 0 on start(), advances with
 * SystemClock.uptimeMillis() while running, holds still while paused and jumps on seekTo().
 */
public class DanmakuSurfaceView extends SurfaceView {
    /** Every comment loaded by prepare() or added by addDanmaku(), in that order. */
    public final List<BaseDanmaku> danmakus = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DanmakuTimer timer = new DanmakuTimer();
    private DrawHandler.Callback callback;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    private boolean shown = true;
    /** Bumped by prepare/stop/release so a stale prepared() post does nothing. */
    private int generation;
    /** Clock value at the last start/resume/seek/pause, and the uptime it was taken at. */
    private long baseTime;
    private long baseUptime;

    public DanmakuSurfaceView(Context context) {
        super(context);
    }

    public DanmakuSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing here; the library's view draws a frame-rate counter when asked.
     */
    public void showFPS(boolean show) {
    }

    /**
     * Has no effect here; in the library it turns on caching of drawn comments.
     */
    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void prepare(BaseDanmakuParser parser) {
        final int myGeneration = ++generation;
        prepared = false;
        started = false;
        paused = false;
        baseTime = 0;
        danmakus.clear();
        parser.setDisplayer(new Displayer()).setTimer(timer);
        IDanmakus loaded = parser.getDanmakus();
        if (loaded != null) {
            for (BaseDanmaku d : loaded) {
                danmakus.add(d);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (myGeneration != generation) {
                    return;
                }
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public void addDanmaku(BaseDanmaku item) {
        if (item == null) {
            return;
        }
        item.setTimer(timer);
        danmakus.add(item);
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Starts the comment clock from 0. */
    public void start() {
        started = true;
        paused = false;
        baseTime = 0;
        baseUptime = SystemClock.uptimeMillis();
    }

    public void pause() {
        baseTime = getCurrentTime();
        baseUptime = SystemClock.uptimeMillis();
        paused = true;
    }

    public void resume() {
        if (!prepared) {
            return;
        }
        baseTime = getCurrentTime();
        baseUptime = SystemClock.uptimeMillis();
        started = true;
        paused = false;
    }

    /** Stops the clock; the view must be prepared again before it runs. */
    public void stop() {
        generation++;
        prepared = false;
        started = false;
        paused = false;
    }

    /** Stops and forgets all comments. */
    public void release() {
        stop();
        danmakus.clear();
        baseTime = 0;
    }

    public void show() {
        shown = true;
    }

    public void hide() {
        shown = false;
    }

    public void seekTo(Long ms) {
        if (ms == null) {
            return;
        }
        baseTime = ms;
        baseUptime = SystemClock.uptimeMillis();
    }

    public long getCurrentTime() {
        long now = baseTime;
        if (started && !paused) {
            now += SystemClock.uptimeMillis() - baseUptime;
        }
        timer.update(now);
        return now;
    }

    /** Whether comments are shown (show()) or hidden (hide()); independent of View visibility. */
    public boolean isDanmakuShown() {
        return shown;
    }

    private class Displayer implements IDisplayer {
        @Override
        public float getDensity() {
            return getResources().getDisplayMetrics().density;
        }

        @Override
        public int getWidth() {
            int width = DanmakuSurfaceView.this.getWidth();
            return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
        }
    }
}
