// Stand-in for ijkplayer-java (tv.danmaku.ijk.media.player), a native (FFmpeg) player no Maven
// registry serves and which could not run here anyway. Written from the app's call sites.
package tv.danmaku.ijk.media.player;

import android.view.SurfaceHolder;

import java.io.IOException;

/** Wraps another player and forwards every call; listeners receive the proxy. */
public class MediaPlayerProxy implements IMediaPlayer {
    protected final IMediaPlayer mBackEndMediaPlayer;

    public MediaPlayerProxy(IMediaPlayer backEndMediaPlayer) {
        mBackEndMediaPlayer = backEndMediaPlayer;
    }

    public IMediaPlayer getInternalMediaPlayer() {
        return mBackEndMediaPlayer;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mBackEndMediaPlayer.setDataSource(path);
    }

    @Override
    public void prepareAsync() {
        mBackEndMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mBackEndMediaPlayer.start();
    }

    @Override
    public void pause() {
        mBackEndMediaPlayer.pause();
    }

    @Override
    public void seekTo(long msec) {
        mBackEndMediaPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return mBackEndMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mBackEndMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mBackEndMediaPlayer.isPlaying();
    }

    @Override
    public void stop() {
        mBackEndMediaPlayer.stop();
    }

    @Override
    public void release() {
        mBackEndMediaPlayer.release();
    }

    @Override
    public void reset() {
        mBackEndMediaPlayer.reset();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mBackEndMediaPlayer.setDisplay(holder);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mBackEndMediaPlayer.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mBackEndMediaPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnInfoListener(final OnInfoListener listener) {
        mBackEndMediaPlayer.setOnInfoListener(listener == null ? null : (mp, what, extra) -> listener.onInfo(this, what, extra));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mBackEndMediaPlayer.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }
}
