/*
 * Keeps one media player in a static field shared across the process, alongside a started-only
 * service (onBind returns null) that intentToStart and intentToStop launch and stop.
 */
package app.media.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerService extends Service {
    static public IMediaPlayer mediaPlayer;

    static public Intent createIntent(Context context) {
        return new Intent(context, PlayerService.class);
    }

    static public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    static public void intentToStart(Context context) {
        context.startService(createIntent(context));
    }

    static public void intentToStop(Context context) {
        context.stopService(createIntent(context));
    }

    /**
     * A different player replaces the old one only after the old one is stopped (if playing) and
     * released. Passing the same instance keeps it untouched, and passing null releases the old
     * one and clears the field.
     */
    static public void setMediaPlayer(IMediaPlayer mp) {
        if (mediaPlayer != null && mediaPlayer != mp) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = mp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
