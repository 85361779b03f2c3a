/*
 * Drives the TV player's on-screen controls from the player's callbacks. onLayoutInflated binds
 * the views of tv_controller_layout. Progress and time updates fill the progress bar and time
 * text, seeks move a floating time label over the bar, and network speed shows in a spinning wheel
 * while playback is adjusting. updateViews switches between the pre-wait view, which is animated
 * while playState is RequestUrl or PreparePlay, and the pause and download views. onShow and
 * clearSeek slide the top and bottom bars in and out. Preparing, resetting and toggling without a
 * player are reported to other code through EventBus events.
 */
package tv.galsania.edu.art.player;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.danmaku.PlayControlView;
import app.danmaku.PlayerController;
import app.danmaku.VideoController;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Formatter;

import tv.galsania.edu.art.R;

public class AndroidMediaController extends PlayControlView implements PlayerController {
    public TextView timeView;
    public View topControls, bottomControls;
    public TextView titleView;
    public TextView seekToView;
    /**
     * A spinning wheel whose text shows the network speed while playback is adjusting.
     */
    public ProgressWheel speedView;

    public View preWaitControls;
    public View preWaitView;
    public View downloadView;
    public TextView preTitleView;
    public TextView nextTitleView;
    /**
     * The pre-wait animator currently running, if any; it is kept so it can be cancelled before a
     * new one starts and when pre-waiting ends.
     */
    public ObjectAnimator preWaitAnimator;

    public AndroidMediaController(Context context) {
        super(context);
        new ArrayList<>();
    }

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ArrayList<>();
    }

    /**
     * The orientation flag is ignored; LiveMediaController supplies its own layout by overriding
     * this method.
     */
    @Override
    public int getLayoutResId(boolean landscape) {
        return R.layout.tv_controller_layout;
    }

    @Override
    public void onLayoutInflated(View v) {
        // pauseButton and progressBar are inherited fields that the rest of this class, including
        // onProgress and reloadSource, reads.
        pauseButton = (ImageView) v.findViewById(R.id.state);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        timeView = (TextView) v.findViewById(R.id.time);

        topControls = v.findViewById(R.id.control_top);
        bottomControls = v.findViewById(R.id.control_bottom);
        titleView = (TextView) v.findViewById(R.id.title);
        seekToView = (TextView) v.findViewById(R.id.seekto);
        // speedView is used without a null check, so the layout must contain a ProgressWheel with
        // this id. It starts spinning at once, and after that only its visibility and text change.
        speedView = (ProgressWheel) v.findViewById(R.id.speed);
        speedView.startSpinning();

        preWaitControls = v.findViewById(R.id.control_pre_wait);
        nextTitleView = (TextView) v.findViewById(R.id.player_next_title);
        preWaitView = v.findViewById(R.id.pre_wait);
        downloadView = v.findViewById(R.id.download);

        // Bound to the same id as titleView, so setPreTitle and refreshTitle write into the same
        // text view.
        preTitleView = (TextView) v.findViewById(R.id.title);
    }

    @Override
    public void setAnchorView(View view) {

    }

    @Override
    public void showOnce(View view) {

    }

    @Override
    public void togglePlayback() {
        // Before a player exists there is nothing to toggle, so a StatusEvent(-1, null) goes out
        // on EventBus instead of calling super.
        if (mediaPlayer == null) {
            // 播放器还没有准备OK
            EventBus.getDefault().post(new MediaController.StatusEvent(-1, null));
            return;
        }
        super.togglePlayback();
    }

    @Override
    public void onNetworkSpeed(int speed, int avgSpeed) {
        super.onNetworkSpeed(speed, avgSpeed);
        if (speedView != null) {
            // Formats with grouping in the default locale, so for example a speed of 12345 is
            // shown as 12,345KB/s.
            DecimalFormat decimalFormat = new DecimalFormat("#,###");
            speedView.setText(decimalFormat.format(speed) + "KB/s");
        }
    }

    @Override
    public void onBuffer(int percent) {
        super.onBuffer(percent);
    }

    @Override
    public void onTimeChanged(int duration, int position) {
        super.onTimeChanged(duration, position);
        // Moves the seek label on every time update, so the label follows playback.
        showSeekPosition(duration, position);
    }

    @Override
    public void onSeek(int duration, int position) {
        // Shows only the target label, without calling super, unlike onTimeChanged.
        showSeekPosition(duration, position);
    }

    @Override
    public void onProgress(int duration, int position, int bufferPercent) {
        if (progressBar != null) {
            if (duration > 0) {
                // duration is the length and position the position, both in ms, and bufferPercent
                // is unused. The long cast keeps getMax()*position from overflowing int. For
                // example, duration=90000 and position=45000 with max 1000 give 500 and
                // "00:45 / 01:30". Minutes are not wrapped at 60.
                progressBar.setProgress((int) (progressBar.getMax() * (long) position / duration));
            } else {
                // An unknown or zero duration resets the bar to zero instead of dividing by it.
                progressBar.setProgress(0);
            }
        }
        if (timeView != null) {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            // A fresh Formatter writes into a new StringBuilder on each call, so no text carries
            // over from the previous update.
            timeView.setText(formatter.format("%02d:%02d / %02d:%02d", position / 60000, (position / 1000) % 60,
                    duration / 60000, (duration / 1000) % 60).toString());
        }
    }

    // Shows the seek target time above the progress bar, centred on its position
    public final void showSeekPosition(int duration, int position) {
        // Going by the arithmetic, position is the time shown and duration is the divisor, both in
        // ms. For example, duration=600000, position=150000 and width 800 give the label "02:30" at
        // left+200 minus half the label width. When duration<=0 the label is made visible but left
        // unchanged, which avoids dividing by zero.
        if (seekToView == null) {
            return;
        }
        seekToView.setVisibility(VISIBLE);
        if (duration > 0) {
            StringBuilder sb = new StringBuilder();
            Formatter formatter = new Formatter(sb);
            seekToView.setText(formatter.format("%02d:%02d", (position / 1000) / 60, (position / 1000) % 60).toString());
            // The long cast keeps position times width in range; for example, 3,600,000 ms times
            // 1920 px is about 6.9 billion, past the int limit. Before layout, the measured widths
            // are 0 and the label sits at the bar's left edge.
            ViewCompat.setTranslationX(seekToView, progressBar.getLeft() + (long) position * progressBar.getMeasuredWidth() / duration - seekToView.getMeasuredWidth() / 2);
        }
    }

    @Override
    public void onSeekComplete() {
        super.onSeekComplete();
        if (seekToView != null) {
            // INVISIBLE keeps the label's layout space until showSeekPosition shows it again.
            seekToView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onLayoutReady() {
        super.onLayoutReady();
        hide();
        show();
    }

    @Override
    public void onPrepared() {
        super.onPrepared();
        // Once prepared, the controller shows for VideoController.showTimeout, and a
        // ShowControllerEvent tells listeners that it appeared.
        show(VideoController.showTimeout);
        EventBus.getDefault().post(new MediaController.ShowControllerEvent());  // 通知控制器显示事件
    }

    @Override
    public void endAdjust() {
        super.endAdjust();
        if (speedView != null) {
            // Paired with beginAdjust: the wheel is visible only between the two calls.
            speedView.setVisibility(GONE);
        }
    }

    @Override
    public void beginAdjust() {
        super.beginAdjust();
        if (speedView != null) {
            speedView.setVisibility(VISIBLE);
            // Starts at 0KB/s until the next onNetworkSpeed supplies a real figure.
            speedView.setText("0KB/s");
        }
    }

    @Override
    public void reset() {
        super.reset();
        // Listeners learn that playback has ended only after super has reset the controller.
        EventBus.getDefault().post(new MediaController.PlaybackEndEvent());
        Log.i("aaaaaaaaaaaa", "onend");
    }

    public void setSeekFocusable(boolean focusable) {
        if (progressBar != null) {
            // Lets callers take the progress bar in or out of D-pad focus.
            progressBar.setFocusable(focusable);
        }
    }

    @Override
    public void reloadSource() {
        super.reloadSource();
        if (progressBar != null) {
            // onProgress scales against getMax(), so this gives 1000 steps of progress.
            progressBar.setMax(1000);
            // The seek listener is attached only when the bar is a SeekBar; a plain ProgressBar
            // only displays progress.
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) progressBar;
                seeker.setOnSeekBarChangeListener(new VideoController.SeekListener());
            }
        }
    }


    /********************* OVERRIDE START  ****************************/
    @Override
    public void awaitPlaying() {
        super.awaitPlaying();
    }

    /**
     * Arrow presses and releases trigger no action in this controller.
     */
    @Override
    public void onLeftDown() {

    }

    @Override
    public void onLeftUp() {

    }

    @Override
    public void onRightUp() {

    }

    @Override
    public void onRightDown() {

    }

    @Override
    public void onCenterUp() {
        // The pause button is selected only while the centre key is held, for the pressed look.
        if (this.pauseButton != null) {
            this.pauseButton.setSelected(false);
        }
    }

    @Override
    public void onCenterKey() {
        if (this.pauseButton != null) {
            this.pauseButton.setSelected(true);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (topControls != null) {
            ViewPropertyAnimatorCompat property = ViewCompat.animate(topControls);
            // Both bars return to their resting place, undoing the offsets set in clearSeek.
            property.translationY(0);
            property.start();
        }
        if (bottomControls != null) {
            ViewPropertyAnimatorCompat property = ViewCompat.animate(bottomControls);
            property.translationY(0);
            property.start();
        }
    }

    @Override
    public void clearSeek() {
        super.clearSeek();
        if (topControls != null) {
            ViewPropertyAnimatorCompat property = ViewCompat.animate(topControls);
            // The top bar moves up and the bottom bar moves down by their own measured heights, so
            // each slides fully past its edge. Before layout the heights are 0 and nothing moves.
            property.translationY(-topControls.getMeasuredHeight());
            property.start();
        }
        if (bottomControls != null) {
            ViewPropertyAnimatorCompat property = ViewCompat.animate(bottomControls);
            property.translationY(bottomControls.getMeasuredHeight());
            property.start();
        }
    }


    @Override
    public void updateViews() {
        // Computed once so every branch below sees the same state.
        boolean preWaiting = isPreWaiting();
        if (preWaitControls != null) {
            // GONE rather than INVISIBLE, so the pre-wait controls take no space outside
            // pre-waiting.
            preWaitControls.setVisibility(preWaiting ? VISIBLE : GONE);
        }
        if (preWaiting) {
            startPreWaitAnimation();
        } else {
            if (preWaitAnimator != null) {
                preWaitAnimator.cancel();
            }
        }
        // The pause button and download view appear only when a player exists, is not playing and
        // is not pre-waiting; in that case the controller itself is also made visible.
        if (null != mediaPlayer && !mediaPlayer.isPlaying() && !preWaiting) {
            Log.d("tag", "qqqqqq  显示  mPlayer.isPlaying():" + mediaPlayer.isPlaying() + "  showPreWait:" + preWaiting);
            setVisibility(VISIBLE);
            if (pauseButton != null) {
                pauseButton.setVisibility(VISIBLE);
            }


            if (downloadView != null) {
                downloadView.setVisibility(VISIBLE);
            }

        } else {
            Log.d("tag", "qqqqqq  隐藏  mPlayer.isPlaying():" + (mediaPlayer != null ? mediaPlayer.isPlaying() : "null") + "showPreWait:" + preWaiting);
            if (pauseButton != null) {
                // INVISIBLE keeps their space, so the layout does not shift between states.
                pauseButton.setVisibility(INVISIBLE);
            }

            if (downloadView != null) {
                downloadView.setVisibility(INVISIBLE);
            }
        }
    }

    /********************* OVERRIDE END  ****************************/

    public void setPoints(int[] points) {
        // The cast requires the progress bar to be a PlayerSeekBar; any other bar throws
        // ClassCastException.
        PlayerSeekBar progressBar = (PlayerSeekBar) this.progressBar;
        progressBar.setPoints(points);
    }

    public boolean isPreWaiting() {
        // Pre-waiting covers the two states before playback starts: requesting the URL and
        // preparing the player.
        return playState == VideoController.PlayState.RequestUrl || playState == VideoController.PlayState.PreparePlay;
    }

    public void startPreWaitAnimation() {
        // preWaitView must sit in a ViewGroup, whose width sets how far the animation travels.
        final ViewGroup parent = (ViewGroup) preWaitView.getParent();
        // Posted so parent.getWidth() is measured. The animation runs from 0 to the parent width
        // over 2000 ms and restarts until updateViews cancels it. It replaces the one running, so
        // repeated updates while pre-waiting keep a single animator.
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (preWaitAnimator != null) {
                    preWaitAnimator.cancel();
                }
                // Checked again when the posted code runs, because playState may have changed
                // since the post.
                if (!isPreWaiting()) {
                    return;
                }
                PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat("translationX", 0, parent.getWidth());
                ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(preWaitView, pvh);
                oa.setRepeatMode(ValueAnimator.RESTART);
                oa.setRepeatCount(ValueAnimator.INFINITE);
                oa.setDuration(2000);
                preWaitAnimator = oa;
                oa.start();
            }
        });
    }

    public void setTimeText(String time) {
        if (timeView == null) {
            return;
        }
        // Overwrites the time text until the next onProgress writes it again.
        timeView.setText(time);
    }

    public void setPreTitle(String title) {
        if (preTitleView == null) {
            return;
        }
        preTitleView.setText(title);
    }

    @Override
    public void refreshTitle() {
        super.refreshTitle();
        if (videoTitle != null) {
            if (nextTitleView != null) {
                // The prefix string depends on the state: player_next_video while the URL is
                // requested, player_playing otherwise. When videoTitle is null, both views keep
                // their old text.
                nextTitleView.setText(getContext().getString(playState == VideoController.PlayState.RequestUrl ? R.string.player_next_video : R.string.player_playing) + videoTitle);
            }
            if (titleView != null) {
                titleView.setText(videoTitle);
            }
        }
    }
}
