/*
 * Plays a live stream full screen from the url and title extras of its intent, using an
 * IjkVideoView driven by an AndroidMediaController. onCreate sets the layout, wires the view and
 * controller in initPlayer and starts playback. Stopping the activity pauses the stream and
 * records whether it was playing, and onStart resumes it if so. Every key press goes to the
 * controller, while key releases run handleKey for OK, arrows and menu. Back first hides a shown
 * controller; otherwise it must be pressed twice within two seconds to leave.
 */
package tv.galsania.edu.art.player;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import app.activity.TrackedActivity;

import app.settings.PlayerSettings;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.galsania.edu.art.R;

public class LivePlayerActivity extends TrackedActivity {
    public IjkVideoView videoView;
    public AndroidMediaController controller;

    /**
     * Time of the last back press that showed the hint; it is 0 at first, so the first press
     * always shows the hint.
     */
    public long lastBackPressTime;
    // Set by onStop when the stream was not paused by the user, so onStart plays it on
    public boolean playOnStart;

    public void initPlayer() {
        videoView = (IjkVideoView) findViewById(R.id.videoView);
        controller = (AndroidMediaController) findViewById(R.id.controller);
        videoView.setMediaController(controller);
        // The native libraries are loaded before the profiling call below uses them.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // Both listeners do nothing; onInfo returns false, leaving the info unhandled here.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
            }
        });
    }

    public void releasePlayer() {
        videoView.stopPlayback();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_liveplayer);
        new PlayerSettings(this);
        initPlayer();

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        startPlayback(title, url);
    }

    public void startPlayback(String title, String url){
        // Stops whatever is playing first, so the same view can switch to another stream.
        videoView.stopPlayback();
        videoView.setVideoPath(url);
        videoView.start();
        controller.setPreTitle(title);
        controller.setVideoTitle(title);
    }

    @Override
    public void onBackPressed() {
        // A shown controller takes the first back press.
        if(hideControllerIfShown()){
            return;
        }
        long timeNow = System.currentTimeMillis();
        // For example, with a hint at 10,000 ms, a press at 11,500 leaves the activity. A press at
        // 12,500, more than 2000 ms later, shows the hint again and restarts the window. A gap of
        // exactly 2000 ms counts as a second press.
        if (timeNow - lastBackPressTime > 2000) {
            lastBackPressTime = timeNow;
            Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
            return;
        }
        releasePlayer();
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playOnStart) {
            videoView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read before pause, which would make isPaused true and lose whether the stream was
        // playing.
        playOnStart = !videoView.isPaused();
        videoView.pause();
        // Ends the profiling begun in initPlayer; onStart does not begin it again.
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
    }

    public void onPaused() {

    }

    public boolean hideControllerIfShown(){
        if (controller.isShowing()) {
            hideController();
            return true;
        }
        return false;
    }

    /**
     * Runs on key release from onKeyUp; returning true means the key is consumed.
     */
    public final boolean handleKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {  // Ok key
                // OK pauses a playing stream and shows the controller, or starts a stream that is
                // not playing.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    onPaused();
                    showController();
                } else {
                    videoView.start();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                // Up, down and menu hide the controller unless it is in its pre-wait state.
                hideControllerIfIdle();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:{
                // Left and right releases go to the controller, which already got their presses in
                // onKeyDown. Left returns false, so the default onKeyUp also runs.
                controller.dispatchKeyEvent(event);
                return false;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:{
                controller.dispatchKeyEvent(event);
                return true;
            }
            case KeyEvent.KEYCODE_MENU: {
                hideControllerIfIdle();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press reaches the controller before the default handling, whose result is
        // returned.
        controller.dispatchKeyEvent(event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (handleKey(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public final void showController() {
        if (!controller.isShowing()) {
            controller.show();
        }
    }

    public final void hideController() {
        if (controller.isShowing()) {
            controller.hide();
        }
    }

    public final void hideControllerIfIdle() {
        // While pre-waiting, the controller stays shown.
        if (controller.isPreWaiting()) {
            return;
        }
        hideController();
    }
}
