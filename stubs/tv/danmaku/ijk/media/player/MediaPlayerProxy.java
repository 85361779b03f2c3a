// Stand-in for ijkplayer-java (tv.danmaku.ijk.media.player), a native (FFmpeg) player no Maven
// registry serves and which could not run here anyway. Written from the app's call sites.
package tv.danmaku.ijk.media.player;

/** A player that wraps another; the app only unwraps it. */
public abstract class MediaPlayerProxy implements IMediaPlayer {
    /**
     * This proxy is abstract and forwards no calls, while ijkplayer's proxy hands every call to
     * this wrapped player.
     */
    protected final IMediaPlayer mBackEndMediaPlayer;

    public MediaPlayerProxy(IMediaPlayer backEndMediaPlayer) {
        mBackEndMediaPlayer = backEndMediaPlayer;
    }

    public IMediaPlayer getInternalMediaPlayer() {
        return mBackEndMediaPlayer;
    }
}
