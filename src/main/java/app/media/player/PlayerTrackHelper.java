/*
 * Forwards track selection to an ijk player, whether it is given directly or wrapped in a
 * MediaPlayerProxy. Select and deselect do nothing when no IjkMediaPlayer is found.
 */
package app.media.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaPlayerProxy;

public class PlayerTrackHelper {
    /**
     * Returns null for null input, for other player types, and for a proxy whose inner player is
     * missing or not an IjkMediaPlayer. Only one proxy level is unwrapped.
     */
    static public IjkMediaPlayer toIjkMediaPlayer(IMediaPlayer mp) {
        if (mp == null)
            return null;

        IjkMediaPlayer ijkMediaPlayer = null;
        if (mp instanceof IjkMediaPlayer) {
            ijkMediaPlayer = (IjkMediaPlayer) mp;
        } else if (mp instanceof MediaPlayerProxy) {
            MediaPlayerProxy proxy = (MediaPlayerProxy) mp;
            IMediaPlayer internal = proxy.getInternalMediaPlayer();
            if (internal != null && internal instanceof IjkMediaPlayer)
                ijkMediaPlayer = (IjkMediaPlayer) internal;
        }

        return ijkMediaPlayer;
    }

    /**
     * stream is a track index passed straight to the ijk player.
     */
    static public void deselectTrack(IMediaPlayer mp, int stream) {
        IjkMediaPlayer ijkMediaPlayer = toIjkMediaPlayer(mp);
        if (ijkMediaPlayer == null)
            return;

        ijkMediaPlayer.deselectTrack(stream);
    }

    static public void selectTrack(IMediaPlayer mp, int stream) {
        IjkMediaPlayer ijkMediaPlayer = toIjkMediaPlayer(mp);
        if (ijkMediaPlayer == null)
            return;

        ijkMediaPlayer.selectTrack(stream);
    }
}
