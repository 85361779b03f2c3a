/*
 * Drives the on-screen controls of a TV video player on top of PlayControlView. onLayoutInflated
 * binds the views of tv_controller_layout into fields, and the base class callbacks then update
 * them. updateViews handles play-state changes: it shows a waiting panel with a sliding bar while
 * the URL is requested or playback is prepared, and shows the pause button and download view only
 * when a player exists and is paused. Time and seek callbacks write mm:ss text and place a seek
 * label over the progress bar. onShow slides the top and bottom bars into place and clearSeek
 * slides them off; end of playback, readiness and a toggle with no player are announced on
 * EventBus.
 */
package tv.galsania.edu.art.player;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.danmaku.PlayControlView;
import app.danmaku.VideoController;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.Formatter;

import tv.galsania.edu.art.R;

public class MediaController extends PlayControlView {
    public View download;
    public TextView seekToText;
    public TextView timeText;
    public TextView titleText;
    public View topControl;
    /**
     * Shown only between beginAdjust and endAdjust, with its text set by onNetworkSpeed.
     */
    public ProgressWheel speedWheel;
    public View bottomControl;

    /**
     * Panel that updateViews shows while isPreparing holds; preWait is the bar inside it that
     * startScrollAnimation slides.
     */
    public View preWaitControl;
    public TextView nextTitleText;
    public TextView preTitleText;
    public View preWait;
    /**
     * The running slide animator for preWait, or null before the first one; kept so a new start or
     * updateViews can cancel it.
     */
    public ObjectAnimator scrollAnimator;

    public MediaController(Context context) {
        super(context);
    }

    public MediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        // Hides the label that onTimeChanged and onSeek made visible through showSeekPosition.
        this.seekToText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Returns both bars to translationY 0, undoing the offsets clearSeek applies.
        ViewPropertyAnimatorCompat builder = ViewCompat.animate(this.topControl);
        builder.translationY(0);
        builder.start();

        builder = ViewCompat.animate(this.bottomControl);
        builder.translationY(0);
        builder.start();
    }

    @Override
    public void awaitPlaying() {
        super.awaitPlaying();
    }

    @Override
    public void refreshTitle() {
        super.refreshTitle();
        if (videoTitle != null) {
            if(nextTitleText != null){
                // The prefix depends on the state: during RequestUrl it is the next-video string,
                // in any other state the playing string, followed by the title.
                nextTitleText.setText(getContext().getString(playState == VideoController.PlayState.RequestUrl ? R.string.player_next_video : R.string.player_playing)+videoTitle);
            }
            if (titleText != null) titleText.setText(videoTitle);
        }
    }

    @Override
    public void updateViews() {
        // Read once so that the panel, the animation and the button branch all act on the same
        // state.
        boolean isPreparing = isPreparing();
        this.preWaitControl.setVisibility(isPreparing ? View.VISIBLE : View.GONE);

        // Calling this again while preparing is harmless, because startScrollAnimation cancels the
        // old animator before it builds a new one.
        if(isPreparing) startScrollAnimation();
        else if (scrollAnimator != null) scrollAnimator.cancel();

        // The else branch runs only when a player exists, is not playing and is not preparing, so
        // the pause button and download view appear only when paused; that branch also makes the
        // whole controller visible.
        if (this.mediaPlayer == null || this.mediaPlayer.isPlaying() || isPreparing) {
            this.pauseButton.setVisibility(View.INVISIBLE);
            this.download.setVisibility(View.INVISIBLE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.pauseButton.setVisibility(View.VISIBLE);
            this.download.setVisibility(View.VISIBLE);
        }
    }

    public boolean isPreparing() {
        // True in the two states before playback starts: while the URL is requested and while the
        // player is prepared.
        return playState == VideoController.PlayState.RequestUrl || playState == VideoController.PlayState.PreparePlay;
    }

    public void startScrollAnimation() {
        final ViewGroup parent = (ViewGroup) preWait.getParent();
        // Posted to the parent so the work runs after layout, when parent.getWidth() gives the
        // real distance to slide.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Slides the wait bar from x = 0 to the parent's right edge every 2 s, jumping
                // back to 0 on each repeat, until updateViews cancels it. It replaces the one
                // running, so repeated updates while preparing keep a single animator.
                if (scrollAnimator != null) scrollAnimator.cancel();
                // Checked again inside the post, because the state may have left preparing and
                // updateViews may already have cancelled before this runs.
                if (!isPreparing()) return;
                PropertyValuesHolder holder= PropertyValuesHolder.ofFloat("translationX", 0, parent.getWidth());
                ObjectAnimator objectAnimator=ObjectAnimator.ofPropertyValuesHolder(preWait, holder);
                objectAnimator.setRepeatMode(ValueAnimator.RESTART);
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                objectAnimator.setDuration(2000);
                scrollAnimator = objectAnimator;
                objectAnimator.start();
            }
        });
    }

    @Override
    public int getLayoutResId(boolean mirror) {
        // The same layout is returned whether or not mirror is set.
        return R.layout.tv_controller_layout;
    }

    @Override
    public void onTimeChanged(int duration, int position) {
        super.onTimeChanged(duration, position);
        showSeekPosition(duration, position);
    }

    @Override
    public void onProgress(int duration, int currentPosition, int bufferPercent) {
        if (duration > 0) {
            // Scales the position to the bar's range, in long so that position times max cannot
            // overflow int. With max 1000 from reloadSource, duration 200000 and position 50000,
            // the bar gets 250. A duration of zero or less sets 0 instead of dividing by it.
            progressBar.setProgress((int) ((long) currentPosition * progressBar.getMax() / duration));
        } else {
            progressBar.setProgress(0);
        }

        // Times are in ms, printed as minutes:seconds: 125000 gives 02:05. Minutes are not capped,
        // so 3725000 gives 62:05.
        timeText.setText(new Formatter().format("%02d:%02d / %02d:%02d", currentPosition / 60 / 1000, currentPosition / 1000 % 60, duration / 60 / 1000, duration / 1000 % 60).toString());
    }

    @Override
    public void onLayoutInflated(View rootView) {
        // Every later method uses these fields, so they are only usable after this runs; the speed
        // wheel is set spinning once, here.
        this.pauseButton = (ImageView) rootView.findViewById(R.id.state);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        this.timeText = (TextView) rootView.findViewById(R.id.time);
        this.topControl = rootView.findViewById(R.id.control_top);
        this.bottomControl = rootView.findViewById(R.id.control_bottom);
        this.titleText = (TextView) rootView.findViewById(R.id.title);
        this.seekToText = (TextView) rootView.findViewById(R.id.seekto);
        this.speedWheel = (ProgressWheel) rootView.findViewById(R.id.speed);
        this.speedWheel.startSpinning();

        this.preWaitControl = rootView.findViewById(R.id.control_pre_wait);
        this.nextTitleText = (TextView) rootView.findViewById(R.id.player_next_title);
        preWait= rootView.findViewById(R.id.pre_wait);
        this.download= rootView.findViewById(R.id.download);
        // setPreTitle writes the title at the top, as refreshTitle does with the video title.
        this.preTitleText = (TextView) rootView.findViewById(R.id.title);
    }

    @Override
    public void togglePlayback() {
        if (mediaPlayer == null) {
            // With no player there is nothing to toggle, so a StatusEvent with -1 is posted
            // instead and the base toggle is skipped.
            EventBus.getDefault().post(new StatusEvent(-1, null));
            return;
        }
        super.togglePlayback();
    }

    @Override
    public void onSeek(int duration, int position) {
        // Unlike onTimeChanged, this does not call the base method; it only moves the label.
        showSeekPosition(duration, position);
    }

    @Override
    public void onNetworkSpeed(int speed, int avgSpeed) {
        super.onNetworkSpeed(speed, avgSpeed);
        // Adds grouping separators and a KB/s suffix, so 12345 gives 12,345KB/s.
        DecimalFormat df = new DecimalFormat("#,###");
        speedWheel.setText(df.format(speed) + "KB/s");
    }

    @Override
    public void onBuffer(int percent) {
        super.onBuffer(percent);
    }

    /**
     * duration is the total length and divides the position. When it is 0 or less, the label is
     * made visible but keeps its old text and place.
     */
    public final void showSeekPosition(int duration, int position) {
        this.seekToText.setVisibility(View.VISIBLE);
        if (duration > 0) {
            this.seekToText.setText(new Formatter().format("%02d:%02d", position / 1000 / 60, position / 1000 % 60).toString());
            // Centres the label over the matching point of the bar: the bar's left edge plus
            // position times bar width over duration, minus half the label width. With left 40,
            // width 1000, duration 600000, position 150000 and label width 60, x = 40 + 250 - 30 =
            // 260. The long cast keeps the product from overflowing int.
            ViewCompat.setTranslationX(this.seekToText, (this.progressBar.getLeft() + (long) position * this.progressBar.getMeasuredWidth() / duration - this.seekToText.getMeasuredWidth() / 2));
        }
    }

    @Override
    public void reloadSource() {
        super.reloadSource();
        if (this.progressBar != null) {
            // A max of 1000 is the range onProgress scales positions to.
            this.progressBar.setMax(1000);
            // Only a SeekBar gets this listener; PlayerSeekBar extends ProgressBar, not SeekBar,
            // so no listener is attached to it here.
            if ((this.progressBar instanceof SeekBar)) {
                ((SeekBar) this.progressBar).setOnSeekBarChangeListener(new VideoController.SeekListener());
            }
        }
    }

    @Override
    public void endAdjust() {
        super.endAdjust();
        this.speedWheel.setVisibility(View.GONE);
    }

    @Override
    public void beginAdjust() {
        super.beginAdjust();
        this.speedWheel.setVisibility(View.VISIBLE);
        // Resets the text so that a speed from an earlier adjustment is not shown.
        this.speedWheel.setText("0KB/s");
    }

    @Override
    public void reset() {
        super.reset();
        // Posted after the base reset, so subscribers hear of each reset.
        EventBus.getDefault().post(new PlaybackEndEvent());
        Log.i("aaaaaaaaaaaa","onend");
    }

    /**
     * Slides the top and bottom bars out of view.
     */
    @Override
    public void clearSeek() {
        super.clearSeek();
        ViewPropertyAnimatorCompat builder = ViewCompat.animate(this.topControl);
        // Each bar moves by its own measured height, up for the top bar and down for the bottom
        // one, so each leaves through its own edge.
        builder.translationY(-topControl.getMeasuredHeight());
        builder.start();

        builder = ViewCompat.animate(this.bottomControl);
        builder.translationY(bottomControl.getMeasuredHeight());
        builder.start();
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        hide();
        show();
    }

    @Override
    public void onLeftDown() {
    }

    @Override
    public void onLeftUp() {
    }

    @Override
    public void onCenterKey() {
        // Selected while the centre key is held; onCenterUp clears it.
        pauseButton.setSelected(true);
    }

    @Override
    public void onCenterUp() {
        pauseButton.setSelected(false);
    }

    @Override
    public void onRightDown() {
    }

    @Override
    public void onRightUp() {
    }

    /**
     * The cast needs the layout's progress bar to be a PlayerSeekBar. The points use its progress
     * units, from 0 to its max, and are drawn as dots.
     */
    public void setPoints(int[] points) {
        ((PlayerSeekBar) this.progressBar).setPoints(points);
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        show(VideoController.showTimeout);
        EventBus.getDefault().post(new ShowControllerEvent());
    }

    public void setPreTitle(String title) {
        // Calls made before the view is bound are ignored.
        if (this.preTitleText == null)
            return;

        this.preTitleText.setText(title);
    }

    public void setSeekFocusable(boolean focusable) {
        progressBar.setFocusable(focusable);
    }

    public void setTimeText(String text) {
        if (this.timeText == null)
            return;
        this.timeText.setText(text);
    }

    /**
     * Empty marker events posted on the default EventBus; subscribers tell them apart by type.
     */
    public static class PlaybackEndEvent {
    }

    public static class ShowControllerEvent {
    }

    public static class StatusEvent {
        public StatusEvent(int paramInt, String paramString) {
        }
    }
}
