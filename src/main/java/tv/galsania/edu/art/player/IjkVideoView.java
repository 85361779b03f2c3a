/*
 * Owns at most one player at a time: setVideoPath creates it and starts async preparation, and
 * stopPlayback releases it and clears every pending flag. Until the player is prepared, start,
 * pause and seekTo only record intent, and preparedListener applies it by seeking first and then
 * starting. Surface callbacks attach or detach the display independently of the player, so a
 * player may be prepared before the surface exists.
 */
package tv.galsania.edu.art.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController.MediaPlayerControl;

import app.danmaku.PlayerController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one path at a time through an IjkMediaPlayer on this surface. The controller drives it as
 * a MediaPlayerControl and is told when a source is set, prepared, completed and released. start
 * and seekTo before the player is prepared are kept and applied once it is.
 */
public class IjkVideoView extends SurfaceView implements MediaPlayerControl, SurfaceHolder.Callback {
    private static final String TAG = "IjkVideoView";

    private IMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private PlayerController controller;
    /**
     * Set by preparedListener and cleared only by stopPlayback; together with a non-null
     * mediaPlayer it gates every call into the player.
     */
    private boolean prepared;
    /**
     * Set only by a pause that reached a playing player; cleared by a start in playback state, by
     * completion and by stopPlayback.
     */
    private boolean paused;
    /**
     * Whether playback should begin once prepared; start always sets it, and pause, completion and
     * stopPlayback clear it.
     */
    private boolean startWhenPrepared;
    /**
     * Pending seek in ms, applied and cleared on prepare. 0 means none, so a seek to 0 before
     * prepare is not kept.
     */
    private int seekWhenPrepared;

    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnPreparedListener onPreparedListener;

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            prepared = true;
            // Seeking before starting means that a seekTo(30000) and then a start() issued before
            // prepare begin playback at 30 s.
            if (seekWhenPrepared != 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (startWhenPrepared) {
                mp.start();
            }
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            if (controller != null) {
                controller.onPrepared();
            }
        }
    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Clearing the flag means a path set after completion does not start until start() is
            // called again.
            startWhenPrepared = false;
            paused = false;
            if (controller != null) {
                controller.reset();
            }
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    public IjkVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setMediaController(PlayerController controller) {
        this.controller = controller;
        // controller must not be null; it is handed this view as its MediaPlayerControl at once.
        controller.setMediaPlayer(this);
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        onInfoListener = listener;
        // Applied to the current player now and kept for every player that setVideoPath creates
        // later.
        if (mediaPlayer != null) {
            mediaPlayer.setOnInfoListener(listener);
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    /**
     * Opens the path in a new player and starts preparing it. Call stopPlayback first to drop the
     * current one.
     */
    public void setVideoPath(String path) {
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        // Listeners are attached before setDataSource and prepareAsync, so the prepared callback
        // cannot be missed.
        mediaPlayer.setOnInfoListener(onInfoListener);
        try {
            mediaPlayer.setDataSource(path);
        } catch (IOException e) {
            // On failure the new player stays assigned but is never prepared, and the controller
            // is not told of the path.
            Log.w(TAG, "Unable to open content: " + path, e);
            return;
        }
        // surfaceHolder is null until surfaceCreated, which then attaches the display to this
        // player.
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.prepareAsync();
        if (controller != null) {
            controller.setMediaPlayer(this);
            controller.setVideo(path);
        }
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            if (controller != null) {
                controller.release();
            }
        }
        prepared = false;
        paused = false;
        startWhenPrepared = false;
        seekWhenPrepared = 0;
    }

    public boolean isInPlaybackState() {
        return mediaPlayer != null && prepared;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            paused = false;
        }
        // Set even when the player is already started, so a start issued before prepare is
        // remembered.
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
        // Cleared even before prepare, so a pause cancels a pending start.
        startWhenPrepared = false;
    }

    /**
     * True from pause until the next start, while the part is still loaded.
     */
    public boolean isPaused() {
        return paused;
    }

    @Override
    public int getDuration() {
        return isInPlaybackState() ? (int) mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            // Before prepare, the last requested position wins and replaces any earlier pending
            // seek.
            seekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Remembered so that a player created later by setVideoPath can be given this surface.
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // Detached so the player does not keep a surface that is gone; surfaceCreated attaches
            // the display again.
            mediaPlayer.setDisplay(null);
        }
    }
}
