/*
 * Wraps the platform video view so callers can ask whether playback was last paused, and lets the
 * project's MediaController drive it as its MediaPlayerControl.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * android.widget.VideoView with a paused state and the project's MediaController. paused is set by
 * pause and cleared by start and stopVideo, so it follows the last request, not the player state.
 */
public class VideoView extends android.widget.VideoView {
    public boolean paused;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hands this view to the controller as its MediaPlayerControl.
     */
    public void setMediaController(MediaController controller) {
        controller.setMediaPlayer(this);
    }

    @Override
    public void start() {
        super.start();
        paused = false;
    }

    @Override
    public void pause() {
        super.pause();
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Stops playback through stopPlayback and clears paused, so isPaused reads false until pause
     * is called again.
     */
    public void stopVideo() {
        stopPlayback();
        paused = false;
    }
}
