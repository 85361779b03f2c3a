/*
 * A FrameLayout overlay of playback controls that drives a MediaController.MediaPlayerControl from
 * keys, seek bar drags, trackball and touch swipes. It reports what happens through empty hook
 * methods such as onProgress, onSeek, onShow and onNetworkSpeed, which a subclass fills in. One
 * main-thread Handler carries three message kinds: hide after a timeout, a progress refresh that
 * re-posts itself to land on the next whole second, and network speed readings posted from a
 * background Timer. Key seeks build up in seekBase/seekDelta and are applied by seekRunnable once
 * the keys go quiet, while swipe seeks are applied when the finger lifts. The player must be set
 * with setMediaPlayer first, and many paths return early while it is null.
 */
package app.danmaku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The global layout listener is added on each inflation and removed at its first callback, so
 * onLayoutReady runs once per inflated layout.
 */
public class VideoController extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    public static final String TAG = VideoController.class.getName();
    /**
     * Static, so every instance shares it. It is the hide delay in ms used by nearly every show
     * call.
     */
    public static int showTimeout = 5000;
    /**
     * Period in ms of the speed timer, and also the divisor for the moment speed, so it must be
     * set before startTimer to keep the two consistent.
     */
    public static int updateInterval = 1000;
    public int layoutId;
    public MediaController.MediaPlayerControl mediaPlayer;
    public SpeedMonitor speedMonitor;
    public View rootView;
    /**
     * -1 means no key seek is pending. Otherwise it holds the playback position at the first press
     * of the current burst.
     */
    public int seekBase = -1;
    /**
     * Offset in ms added to seekBase by the arrow keys, kept within the bounds computed from the
     * current position and duration.
     */
    public int seekDelta = 0;
    public TouchHandler touchHandler;
    public boolean landscape;
    public boolean updateEnabled = true;
    public boolean autoHide = true;
    public String videoUrl;
    public String videoTitle;
    public PlayState playState = PlayState.Init;

    /**
     * initialize runs before setupFocus. Because initialize inflates, the overridable
     * getLayoutResId and onLayoutInflated are called during construction, before any subclass
     * field initializers have run.
     */
    public VideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        setupFocus();
    }

    public VideoController(Context context) {
        super(context);
        initialize();
        setupFocus();
    }

    public void onBuffer(int percent) {

    }

    public void onNetworkSpeed(int momentSpeed, int avgSpeed) {
    }

    /**
     * layoutId starts at 0, so setLayout(false) always inflates here, using the layout returned by
     * getLayoutResId(false). The TouchHandler is created afterwards.
     */
    public void initialize() {
        setLayout(false);
        createTouchHandler();
    }

    public void onProgress(int dur, int current, int percent) {

    }

    public void onTimeChanged(int dur, int current) {

    }

    public void onSeek(int dur, int position) {

    }

    public void onSeekTo(int position) {

    }

    public void onSeekComplete() {

    }

    /**
     * Class for handling seek events
     */
    public class SeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Target in ms computed by the last user move of the bar during the current touch.
         */
        public int pendingPosition;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (mediaPlayer == null) {
                return;
            }

            // 60 * 60 * 1000 = 3,600,000 ms, so the fade cannot fire in the middle of a drag.
            // onStopTrackingTouch replaces it with showTimeout.
            show(60 * 60 * 1000);
            isDragging = true;
            // -1 until the user moves the bar, so a touch without a move seeks nowhere.
            pendingPosition = -1;

            // Stops the periodic refresh so it cannot move the bar under the finger.
            // updateProgress also reports zeros while isDragging is set.
            handler.removeMessages(MSG_SHOW_PROGRESS);

            onTimeChanged(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mediaPlayer == null) {
                return;
            }

            // Cleared before updateProgress so that the real position is reported again rather
            // than zeros.
            isDragging = false;
            updateProgress();
            Log.d("tag", "qqqqqq  onStopTrackingTouch");
            updateViews();
            show(showTimeout);

            // Restarts the progress loop that was stopped when the touch began.
            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

            // pendingPosition holds the value from the last user change in this touch; the seek
            // happens only if there was one and it differs in an allowed direction. onSeekComplete
            // runs either way.
            if (pendingPosition != -1 && (pendingPosition > mediaPlayer.getCurrentPosition() && mediaPlayer.canSeekForward() || pendingPosition < mediaPlayer
                    .getCurrentPosition() && mediaPlayer.canSeekBackward())) {
                mediaPlayer.seekTo(pendingPosition);
                onSeekTo(pendingPosition);
            }
            onSeekComplete();
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            if (mediaPlayer == null) {
                return;
            }

            int duration = mediaPlayer.getDuration();
            // Scales bar progress to a time. For example, duration 120000, progress 250 and max
            // 1000 give 30000. The long cast keeps duration * progress from overflowing int, since
            // 3,600,000 * 1000 already exceeds it.
            pendingPosition = (int) (((long) duration * progress) / bar.getMax());
            onSeek(duration, pendingPosition);
        }
    }

    // Applies the accumulated key seek once the keys have been quiet for a moment
    public Runnable seekRunnable = new Runnable() {

        @Override
        public void run() {
            // seekBase == -1 means no key seek is pending, and a player released meanwhile takes
            // none. The state is cleared whether or not a seek was applied.
            if (seekBase != -1 && seekDelta != 0 && mediaPlayer != null) {
                // The two values were bounded when the delta was clamped in
                // seekForward/seekBackward, so their sum is the clamped preview target shown
                // through onSeek.
                int seekTime = seekBase + seekDelta;
                seek(seekTime);
                onSeekComplete();
            }
            seekBase = -1;
            seekDelta = 0;
        }
    };

    /**
     * Handled keys return true to consume them. Volume, mute and camera keys go to super so the
     * system handles them. Up and down run their hooks but return false so that focus navigation
     * can still see them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A repeat count of 0 means the first event of a press, so holding a center key toggles
        // playback only once per press.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        final boolean uniqueUp = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP;
        Log.d("tag",
                "qqqqq  keycode:" + keyCode + "  left:21  right:22  up：1  down:0  action:" + event.getAction());
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The down event only calls the hook. The actual toggle happens on the matching up
                // event.
                if (uniqueDown) {
                    onCenterKey();
                } else if (uniqueUp) {
                    togglePlayback();
                    Log.d("tag", "qqqqqq  keyCode");
                    updateViews();
                    onCenterUp();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown) {
                    // Like togglePlayback, does nothing before a player is set or after release.
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        Log.d("tag", "qqqqq2  play");
                        mediaPlayer.start();
                        show(showTimeout);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Log.d("tag", "qqqqq2  pause");
                if (uniqueDown) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        show(showTimeout);
                    }
                }

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_CAMERA:
                return super.dispatchKeyEvent(event);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("tag", "qqqqq2  left");
                // Every ACTION_DOWN is handled here, including auto-repeats, so holding the key
                // keeps extending the seek with a growing step.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d("tag", "qqqqq2  down1");
                    Log.d("tag", "qqqqq2  down2");
                    onLeftDown();
                    seekBackward(event.getRepeatCount());
                    show(showTimeout);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("tag", "qqqqq2  up1");
                    // The release hook fires only while the controls are showing.
                    if (isShowing()) {
                        Log.d("tag", "qqqqq2  up2");
                        onLeftUp();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (uniqueDown) {
                    onDownKey();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (uniqueDown) {
                    onUpKey();
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                Log.d("tag", "qqqqq2  right");
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    Log.d("tag", "qqqqq2  down1");
                    Log.d("tag", "qqqqq2  down2");
                    onRightDown();
                    seekForward(event.getRepeatCount());
                    show(showTimeout);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d("tag", "qqqqq2  up1");
                    if (isShowing()) {
                        Log.d("tag", "qqqqq2  up2");
                        onRightUp();
                    }
                }
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public void onCenterUp() {

    }

    public void onCenterKey() {

    }

    public void onDownKey() {

    }

    public void onUpKey() {

    }

    public void onLeftUp() {

    }

    public void onLeftDown() {

    }

    public void onRightUp() {

    }

    public void onRightDown() {

    }

    /**
     * Has no null check. seekRunnable, its caller here, checks mediaPlayer before calling.
     */
    public void seek(int position) {
        mediaPlayer.seekTo(position);
        updateProgress();
        show(showTimeout);
    }

    /**
     * The step is (repeat + 1) * 15 s, so holding the key speeds it up. For example, at position
     * 100000 with duration 600000: repeat 0 sets seekBase 100000 and delta -15000, repeat 1 gives
     * -45000, and repeat 2 gives -90000. Further steps clamp at -100000, the start of the video.
     */
    public void seekBackward(int repeat) {
        Log.d("tag", "qqqqq  onKeyLeft");
        if (mediaPlayer == null) {
            return;
        }
        if (seekBase == -1) {
            seekDelta = 0;
            seekBase = mediaPlayer.getCurrentPosition();
        }
        seekDelta -= (repeat + 1) * DateUtils.SECOND_IN_MILLIS * 15;
        // Bounds the delta to [-current, duration - current], so seekBase + delta stays inside the
        // video as long as the position has not moved much since the burst began.
        seekDelta = Math.max(-mediaPlayer.getCurrentPosition(),
                Math.min(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition(), seekDelta));
        // Debounce: each press pushes seekRunnable 400 ms further out, so one seek is applied
        // after the last press of a burst.
        handler.removeCallbacks(seekRunnable);
        handler.postDelayed(seekRunnable, 400);
        // Reports the preview target only. The player is not moved until seekRunnable runs.
        onSeek(mediaPlayer.getDuration(), seekBase + seekDelta);
    }

    /**
     * Mirror of seekBackward, with the delta growing forward by the same (repeat + 1) * 15 s steps
     * and the same clamp.
     */
    public void seekForward(int repeat) {
        Log.d("tag", "qqqqq  onKeyRight");
        if (mediaPlayer == null) {
            return;
        }
        if (seekBase == -1) {
            seekDelta = 0;
            seekBase = mediaPlayer.getCurrentPosition();
        }
        seekDelta += (repeat + 1) * DateUtils.SECOND_IN_MILLIS * 15;
        seekDelta = Math.max(-mediaPlayer.getCurrentPosition(),
                Math.min(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition(), seekDelta));
        handler.removeCallbacks(seekRunnable);
        handler.postDelayed(seekRunnable, 400);
        onSeek(mediaPlayer.getDuration(), seekBase + seekDelta);
    }

    private static final int MSG_FADE = 1;
    private static final int MSG_SHOW_PROGRESS = 2;
    private static final int MSG_UPDATE_NETWORK = 3;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view. SpeedTask
     * posts to it from its timer thread, so onNetworkSpeed runs on that looper.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case MSG_FADE:
                    hide();
                    break;
                case MSG_SHOW_PROGRESS:
                    pos = updateProgress();
                    if (!isDragging && isShowing() && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        msg = obtainMessage(MSG_SHOW_PROGRESS);
                        // Aligns to the next whole second: pos 12345 gives 1000 - 345 = 655 ms, so
                        // the next refresh fires at about 13000. The loop stops when dragging,
                        // hidden, without a player or paused, and show() restarts it.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case MSG_UPDATE_NETWORK:
                    // Runs before the playing checks, so speeds are reported even while paused or
                    // without a player.
                    onNetworkSpeed(msg.arg1, msg.arg2);
                    if (mediaPlayer != null) {
                        if (!mediaPlayer.isPlaying()) {
                            return;
                        }

                    } else {
                        return;
                    }
                    // Counts ticks only while playing and not adjusting. After 30 counted ticks
                    // the next one resets the count and calls onIdle(30). With the default 1000 ms
                    // interval, that happens about every 31 s of undisturbed playback.
                    if (tickCount >= 30) {
                        tickCount = 0;
                        onIdle(30);
                    } else if (!isAdjusting) {
                        tickCount++;
                    }
                    break;
            }
        }
    };
    public boolean isDragging;
    /**
     * show() and hide() only flip this flag and call hooks. Any view visibility change is left to
     * those hooks.
     */
    public boolean isShowing;
    /**
     * Set by beginAdjust, cleared by endAdjust and awaitPlaying. While set, the idle tick count is
     * frozen.
     */
    public boolean isAdjusting;
    public int tickCount;

    /**
     * Clears earlier children first so that an orientation swap replaces the layout instead of
     * stacking a second one. onLayoutInflated runs before reloadSource, so a subclass binds its
     * views before the source hook fires.
     */
    public View inflateLayout() {
        removeAllViews();
        rootView = inflate(getContext(), getCurrentLayoutId(), this);
        onLayoutInflated(rootView);
        reloadSource();
        Log.d("tag", "qqqqqq  set2");
        updateViews();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return rootView;
    }


    /**
     * Hides the controller.
     */
    public void hide() {
        Log.v(TAG, "do hide");
        if (isShowing) {
            try {
                handler.removeMessages(MSG_SHOW_PROGRESS);

                clearSeek();
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            isShowing = false;
        }
    }

    public void clearSeek() {
        seekBase = -1;
        seekDelta = 0;
    }

    /**
     * Called before the controller becomes visible.
     */
    public void prepareShow() {

    }

    public void refreshTitle() {

    }

    public void onShow() {
    }

    public void onSourceChanged(String source) {

    }

    /**
     * If touchHandler is left null, onTouchEvent falls back to the FrameLayout behaviour.
     */
    public void createTouchHandler() {
        touchHandler = new TouchHandler();
    }

    public void onLayoutInflated(View rootView) {

    }

    public void onLayoutReady() {
        refreshTitle();
    }

    @Override
    public void onGlobalLayout() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        onLayoutReady();
    }

    /**
     * Called with 30 by the tick counter and reset, and with 0 by awaitPlaying.
     */
    public void onIdle(int earlyTime) {
    }

    public void beginAdjust() {
        isAdjusting = true;
    }

    public void endAdjust() {
        isAdjusting = false;
    }

    /**
     * Moves back to Init, reports current progress, signals idle and stops the speed timer. The
     * speedMonitor reference itself is kept.
     */
    public void reset() {
        playState = PlayState.Init;
        updateProgress();
        onIdle(30);
        if (speedMonitor != null) {
            speedMonitor.stopTimer();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the timer thread and clears every queued message and callback, including fade,
        // progress and seekRunnable, so none of them runs against a detached view.
        if (speedMonitor != null) {
            speedMonitor.stopTimer();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();

    }

    /**
     * Focusable in touch mode so that key events reach dispatchKeyEvent. FOCUS_AFTER_DESCENDANTS
     * lets child controls take focus before this view does.
     */
    public final void setupFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        requestFocus();
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(VideoController.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            info.setClassName(VideoController.class.getName());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The TouchHandler always returns true, so this view consumes every touch once a handler
        // exists.
        if (touchHandler != null) {
            return touchHandler.onTouch(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        Log.v(TAG, "trackball, isShowing = " + isShowing());
        // With autoHide off, the trackball only ever shows the controls.
        if (isShowing() && autoHide) {
            hide();
        } else {
            show(showTimeout);
        }
        return false;
    }

    public int getCurrentLayoutId() {
        return layoutId;
    }

    /**
     * Returns 0 here. setLayout inflates whatever id this returns for the given orientation.
     */
    public int getLayoutResId(boolean landscape) {
        return 0;
    }

    public void setLayout(boolean toLandscape) {
        // Re-inflates only when there is no layout yet or the orientation actually changes, so
        // repeated calls with the same value do nothing.
        if (getCurrentLayoutId() == 0 || landscape != toLandscape) {
            landscape = toLandscape;
            setLayoutId(getLayoutResId(landscape));
            inflateLayout();
        }
    }

    /**
     * Returns true if the controls are currently being displayed on the screen.
     */
    public boolean isShowing() {
        return isShowing;
    }

    private void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
        refreshTitle();
    }

    /**
     * Stores the value in videoUrl, which is the value that setVideo, reloadSource and release
     * later pass to onSourceChanged.
     */
    public void setBackgroundImage(String url) {
        videoUrl = url;
        onSourceChanged(videoUrl);
    }

    /**
     * Set the MediaPlayerControl interface to be used by this view.
     *
     * @param player
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mediaPlayer = player;
        Log.d("tag", "qqqqqq  set");
        updateViews();
    }

    /**
     * Moves to PreparePlay, refreshes views and title, and reports the current videoUrl. When
     * updateEnabled is set, the old monitor is stopped before a new one starts, so only one timer
     * thread runs. Without it, no speed messages arrive and the idle count never advances.
     */
    public void setVideo(String uriString) {

        playState = PlayState.PreparePlay;
        Log.d("tag", "qqqqqq  onSetVideo");
        SystemClock.sleep(50);
        updateViews();
        refreshTitle();
        onSourceChanged(videoUrl);

        if (updateEnabled) {
            if (speedMonitor != null) {
                speedMonitor.stopTimer();
            }
            speedMonitor = new SpeedMonitor();
            speedMonitor.startTimer();
        }
    }

    public void reloadSource() {
        onSourceChanged(videoUrl);
    }


    /**
     * Called after most state changes. Here it only checks that a layout exists.
     */
    public void updateViews() {
        if (rootView == null) {
            return;
        }
    }

    /**
     * Show the controller on screen. It will go away automatically after showTimeout milliseconds of inactivity.
     */
    public void show() {
        show(showTimeout);
    }

    /**
     * Show the controller on screen. It will go away automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeout The timeout in milliseconds. Use 0 to schedule no automatic hiding.
     */
    public void show(int timeout) {
        Log.v(TAG, "do show");

        if (!isShowing) {
            updateProgress();
            prepareShow();
            onShow();
            isShowing = true;

        }
        Log.d("tag", "qqqqqq  show");
        updateViews();
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        if (autoHide) {
            Message msg = handler.obtainMessage(MSG_FADE);
            if (timeout != 0) {
                handler.removeMessages(MSG_FADE);
                handler.sendMessageDelayed(msg, timeout);
            }
        }

    }

    /**
     * Returns the position so the handler can align its next refresh. It reports zeros and returns
     * 0 when there is no player or a drag is in progress.
     */
    public int updateProgress() {
        if (mediaPlayer == null || isDragging) {
            onProgress(0, 0, 0);
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        int percent = mediaPlayer.getBufferPercentage();
        onProgress(duration, position, percent);
        return position;
    }

    /**
     * Pausing brings the controls up. Starting playback hides them.
     */
    public void togglePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            show(showTimeout);
        } else {
            mediaPlayer.start();
            hide();
        }
    }

    /**
     * The order matters: the timer stops, the player is dropped, and only then updateProgress
     * runs, so it reports zeros. It finally calls onSourceChanged again with the unchanged
     * videoUrl.
     */
    public void release() {
        playState = PlayState.Init;
        if (speedMonitor != null) {
            speedMonitor.stopTimer();
        }
        setMediaPlayer(null);
        Log.d("tag", "qqqqqq  onRelease");
        updateViews();
        updateProgress();
        setBackgroundImage(videoUrl);
    }

    /**
     * Moves to StartPlay once the player is ready.
     */
    public void onPrepared() {
        playState = PlayState.StartPlay;
        Log.d("tag", "qqqqqq  onPrepared");
        updateViews();
    }

    /**
     * Polls isPlaying on the calling thread, sleeping 1 ms per check, with no timeout. waitedMs
     * counts the checks. mediaPlayer must be non-null.
     */
    public void awaitResumed() {
        Log.d("tag", "qqqqqq  onResume");
        // 会阻塞播放
        int waitedMs = 0;
        while (!mediaPlayer.isPlaying()) {
            Log.d("tag", "time3:" + waitedMs);
            SystemClock.sleep(1);
            waitedMs++;
        }
        updateViews();
    }

    /**
     * Same polling as awaitResumed, but it waits until isPlaying turns false.
     */
    public void awaitPaused() {
        Log.d("tag", "qqqqqq  onPause");
        // 会阻塞播放
        int waitedMs = 0;
        while (mediaPlayer.isPlaying()) {
            Log.d("tag", "time4:" + waitedMs);
            SystemClock.sleep(1);
            waitedMs++;
        }
        updateViews();
    }

    /**
     * First resets idle tracking (adjusting off, tick count 0, onIdle(0)), then polls until
     * playback starts.
     */
    public void awaitPlaying() {
        isAdjusting = false;
        tickCount = 0;
        onIdle(0);
        Log.d("tag", "qqqqqq  onStart");
        int waitedMs = 0;
        while (!mediaPlayer.isPlaying()) {
            Log.d("tag", "time2:" + waitedMs);
            SystemClock.sleep(1);
            waitedMs++;
        }
        updateViews();
    }

    /**
     * Init is set by reset and release, PreparePlay by setVideo and StartPlay by onPrepared.
     * RequestUrl is not assigned anywhere in this class.
     */
    public enum PlayState {

        Init, RequestUrl, PreparePlay, StartPlay
    }

    /**
     * Each startTimer makes a new Timer thread and a fresh SpeedTask. A cancelled java.util.Timer
     * cannot be scheduled again, which is why setVideo builds a new monitor each time.
     */
    public class SpeedMonitor {

        public Timer timer;
        public SpeedTask task;

        public SpeedMonitor() {
        }

        public final void startTimer() {
            timer = new Timer();
            task = new SpeedTask();
            // A delay of 0 makes the first run immediate. That run only records the baseline.
            timer.schedule(task, 0, updateInterval);
        }

        public final void stopTimer() {
            if (task != null) {
                task.cancel();
            }
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }

        public class SpeedTask extends TimerTask {

            /**
             * The baseline for the average speed, captured when the task is built.
             */
            public long startRxKb = getRxKb();
            public long lastRxKb;
            public long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                long nowRxKb = getRxKb();
                // lastRxKb is 0 on the first run, and on every run when getRxKb returns 0, so
                // those runs send nothing.
                if (lastRxKb != 0) {

                    // Speeds are in KB/s. For example, last 10000 and now 10500 with a 1000 ms
                    // interval give 500. For the average, start 9000 and now 10500 after 3000 ms
                    // give 1500 * 1000 / 3000 = 500.
                    int momentSpeed = (int) ((nowRxKb - lastRxKb) * 1000 / updateInterval);
                    long when = System.currentTimeMillis();
                    int avgSpeed = when > startTime ? (int) ((nowRxKb - startRxKb) * 1000 / (when - startTime)) : 0;
                    // The handler is the target, so the message is handled on the handler's thread
                    // rather than this timer thread.
                    Message msg = Message.obtain(handler, MSG_UPDATE_NETWORK, momentSpeed, avgSpeed);
                    handler.sendMessage(msg);
                }
                lastRxKb = nowRxKb;
            }

            /**
             * 获取当前所用流量  单位:KB
             */
            public final long getRxKb() {
                // Returns 0 when the per-uid statistics report UNSUPPORTED. Otherwise it
                // integer-divides the total received byte count by 1024, so 5,000,000 bytes gives
                // 4882.
                if (TrafficStats.getUidRxBytes(getContext().getApplicationInfo().uid) == TrafficStats.UNSUPPORTED) {
                    return 0L;
                }
                // 获取总的接受字节数，包含Mobile和WiFi等
                long rxBytes = TrafficStats.getTotalRxBytes();
                return rxBytes / 1024;
            }
        }
    }

    /**
     * Posted on the default EventBus for each finger lift that is not a swipe seek.
     */
    public static class TapEvent {

    }

    /**
     * Posted after each brightness change made by a swipe.
     */
    public static class BrightnessEvent {

        public BrightnessEvent(float brightness) {
        }
    }

    /**
     * Posted after each volume swipe step, even when the volume did not change.
     */
    public static class VolumeEvent {

        public VolumeEvent(float volume) {
        }
    }

    /**
     * onTouchStart records the starting point, volume and brightness. onScroll measures total
     * displacement from that point rather than the per-event distanceX/Y, so every adjustment is
     * relative to the values at touch start.
     */
    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Horizontal displacement as a fraction of the width. A non-zero value on lift triggers
         * seekByRatio.
         */
        public float horizontalRatio = 0;

        /**
         * Set by volume or brightness changes. The next lift consumes and clears it instead of
         * toggling the controls.
         */
        public boolean adjusting = false;

        public float startX;

        public float startY;


        /**
         * startVolume and startBrightness stay null until the first onTouchStart, and the adjust
         * methods unbox them.
         */
        public Integer startVolume;

        public Float startBrightness;

        /**
         * Reads the system brightness on its 0..255 scale. Any exception, such as a missing
         * setting, yields 0.
         */
        public int getScreenBrightness() {
            Context ctx = getContext();
            ContentResolver contentResolver = ctx.getContentResolver();
            int defVal = 0;
            try {
                return Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return defVal;
        }

        /**
         * The distance is deltaY / height and is positive downward, so negating it makes an upward
         * swipe brighter. For example, start 0.5 and a swipe up by a quarter of the height give
         * 0.75. The floor of 0.01 keeps the window from going fully dark. A non-Activity context
         * has no window to change, so nothing happens.
         */
        public final void adjustBrightness(float distance) {
            distance = -distance;
            if (!(getContext() instanceof Activity)) {
                return;
            }

            Window window = ((Activity) getContext()).getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = Math.min(Math.max(startBrightness + distance, 0.01f), 1);
            Log.v(TAG, "do brightness touch:" + distance + "; current=" + layoutParams.screenBrightness);
            window.setAttributes(layoutParams);
            de.greenrobot.event.EventBus.getDefault().post(new BrightnessEvent(layoutParams.screenBrightness));
            adjusting = true;
        }

        public final void adjustVolume(float distance) {

            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_MUSIC;
            int max = audioManager.getStreamMaxVolume(streamType);

            Log.v(TAG, "do volumn touch:" + distance + "; max=" + max);
            // For example, with max 15 and a swipe up by a quarter of the height, the distance is
            // -0.25, so -(int)(-3.75) = 3 after truncation toward zero. The volume is then
            // startVolume + 3, clamped to 0..max.
            int delta = -(int) (distance * max);
            int current = Math.min(Math.max(startVolume + delta, 0), max);
            if (delta != 0) {
                // Flags 0 change the volume without showing the system volume UI.
                audioManager.setStreamVolume(streamType, current, 0);
            }
            de.greenrobot.event.EventBus.getDefault().post(new VolumeEvent(current / (float) max));
            adjusting = true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            int width = getWidth();
            int height = getHeight();
            // A zero height would make the ratios divide by zero, so the event is ignored.
            if (height == 0 || e1 == null || e2 == null) {
                return false;
            }

            // Raw screen coordinates, matching the getRawX/getRawY values saved in onTouchStart.
            float deltaY = e2.getRawY() - startY;


            float deltaX = e2.getRawX() - startX;
            int x = 0;

            {
                int[] location = new int[2];
                // The zone test below uses e1's x offset by this view's horizontal position on
                // screen.
                VideoController.this.getLocationOnScreen(location);
                x += location[0];
            }

            float touchX = e1.getX() - x;
            Log.v(TAG, "x position " + touchX + "; width " + width);
            // The zone is chosen from the gesture's first event: the rightmost fifth adjusts
            // volume, the leftmost fifth brightness, and the rest sets the ratio that the seek on
            // lifting the finger uses.
            if (touchX > width * 4 / 5 && touchX < width) {
                adjustVolume(deltaY / height);
            } else if (touchX < width / 5) {
                adjustBrightness(deltaY / height);
            } else if (touchX < width) {
                horizontalRatio = deltaX / width;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * For videos under 10 minutes the steps are 10 s and 20 s; otherwise they are 30 s and 60
         * s. A ratio above 0.25 jumps by the big step, one above 0.05 by the small step, and one
         * inside ±0.05 does nothing; negative ratios mirror this. For example, a 5-minute video
         * and a 300 px swipe on a 1000 px width give 0.3, so +20 s.
         */
        public void seekByRatio(float ratio) {
            if (mediaPlayer == null) {
                return;
            }
            int duration = mediaPlayer.getDuration();
            boolean shortVideo = false;
            if (duration < 10 * 60 * 1000) {
                shortVideo = true;
            }
            // -1 marks "no seek" for the dead zone.
            int position = -1;
            if (ratio > 0.25) {
                int seconds = 20;
                if (!shortVideo) {
                    seconds = 60;
                }
                position = mediaPlayer.getCurrentPosition() + seconds * 1000;
            } else if (ratio > 0.05) {
                int seconds = 10;
                if (!shortVideo) {
                    seconds = 30;
                }
                position = mediaPlayer.getCurrentPosition() + seconds * 1000;
            } else if (ratio > -0.05) {

            } else if (ratio > -0.25) {
                int seconds = 10;
                if (!shortVideo) {
                    seconds = 30;
                }
                position = mediaPlayer.getCurrentPosition() - seconds * 1000;
            } else {
                int seconds = 20;
                if (!shortVideo) {
                    seconds = 60;
                }
                position = mediaPlayer.getCurrentPosition() - seconds * 1000;
            }
            // Seeks only in a direction the player allows, then notifies onSeekTo.
            if (position != -1 && ((position > mediaPlayer.getCurrentPosition() && mediaPlayer.canSeekForward()) || (
                    position < mediaPlayer.getCurrentPosition() && mediaPlayer.canSeekBackward()))) {
                mediaPlayer.seekTo(position);
                onSeekTo(position);
            }
        }

        public void onTouchStart(MotionEvent event) {
            // On the first touch, the start value comes from the system setting on its 0..255
            // scale; 128 gives about 0.5. Later touches read the window's own value, or the system
            // setting again while the window has none (-1). If the context is not an Activity
            // there, the method returns before startVolume, startX and startY are updated.
            if (startBrightness == null) {
                int nowBrightnessValue = getScreenBrightness();
                startBrightness = ((float) nowBrightnessValue) / 255;
            } else {
                if (!(getContext() instanceof Activity)) {
                    return;
                }
                Window window = ((Activity) getContext()).getWindow();
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                startBrightness = layoutParams.screenBrightness < 0
                        ? ((float) getScreenBrightness()) / 255 : layoutParams.screenBrightness;
            }
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int streamType = AudioManager.STREAM_MUSIC;
            // Read from STREAM_MUSIC, the same stream that adjustVolume changes.
            startVolume = audioManager.getStreamVolume(streamType);

            startX = event.getRawX();
            startY = event.getRawY();
        }
    }

    /**
     * ACTION_DOWN records the baseline, the GestureDetector turns moves into onScroll calls, and
     * ACTION_UP chooses among a swipe seek, the end of an adjustment, or a tap that toggles the
     * controls.
     */
    public class TouchHandler {

        public SwipeGestureListener gestureListener;

        public boolean forwardToDetector = true;

        public GestureDetector detector;

        public TouchHandler() {

            gestureListener = new SwipeGestureListener();
            // The detector is built with the application context, and gestureListener receives its
            // callbacks.
            detector = new GestureDetector(getContext().getApplicationContext(), gestureListener);
        }

        public boolean onTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v(TAG, "action down, isShowing = " + isShowing());
                    gestureListener.onTouchStart(event);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.v(TAG, "action up, isShowing = " + isShowing());
                    // A swipe seeks once, here, by its final ratio, which is then cleared.
                    if (gestureListener.horizontalRatio != 0) {
                        gestureListener.seekByRatio(gestureListener.horizontalRatio);
                        show(showTimeout);
                        gestureListener.horizontalRatio = 0;
                        // Returning here means this up event is not forwarded to the detector.
                        return true;
                    }
                    // Posted for every lift that is not a swipe seek, including the end of a
                    // volume or brightness swipe.
                    de.greenrobot.event.EventBus.getDefault().post(new TapEvent());
                    if (gestureListener.adjusting) {
                        gestureListener.adjusting = false;
                        return true;
                    }
                    // A plain tap toggles the controls.
                    if (!isShowing()) {
                        show(showTimeout);
                    } else {
                        hide();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.v(TAG, "action cancel and hide");
                    // A cancelled gesture, such as one taken over by a parent view, hides the
                    // controls.
                    hide();
                    break;
                default:
                    break;
            }
            if (forwardToDetector) {
                detector.onTouchEvent(event);
            }
            // Always true. A view that does not consume ACTION_DOWN receives none of the following
            // events, and the detector needs those events to report scrolls.
            return true;
        }

    }


}
