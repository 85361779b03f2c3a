/*
 * Drives an Android MediaPlayer through an indexed playlist on a SurfaceView and reports playback
 * statistics to a PlaybackCallback subclass. surfaceCreated builds the player, starts the playlist
 * on the first surface, starts a Timer and registers a screen-off receiver that pauses;
 * surfaceDestroyed undoes all of it and releases the player. playIndex only selects an index, and
 * playback begins when the callback hands a URL to setVideoUrl, which prepares it asynchronously;
 * onPrepared then seeks to any saved position and starts. Timer tasks post to the handler, which
 * sends progress every 500 ms and speed every second, plus a play record after 30 counted ticks.
 * Completion advances to the next index until getCount is reached.
 */
package app.danmaku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.support.AppLog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A callback must be set with setCallback before the first valid surface appears, because play and
 * onPrepared call it directly.
 */
public class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	SurfaceView surfaceView;

	/**
	 * Subclasses supply the playlist through getCount, isValidIndex, isPlayable, getStartIndex and
	 * getSavedPosition, and override the empty hooks they need; the player writes buffering,
	 * ready, completed and duration directly.
	 */
	public static abstract class PlaybackCallback {
		/**
		 * Set on MEDIA_INFO_BUFFERING_START and cleared on BUFFERING_END, only while the surface
		 * is present; pause and resume read it to decide whether to touch pauseTime.
		 */
		private boolean buffering;
		/**
		 * Cleared in onPrepared; onCompletion does nothing while it is true.
		 */
		private boolean ready;
		/**
		 * Set once a completion has been reported and cleared in onPrepared, so onCompletion
		 * ignores repeats for the same item.
		 */
		private boolean completed;
		protected VideoPlayer player;
		/**
		 * Milliseconds from the prepared player; reset to 0 when an item stops, is switched away
		 * from or completes. onCompletion reports this value rather than the player's duration in
		 * onPlayRecordDetail.
		 */
		public int duration;

		public PlaybackCallback(VideoPlayer player) {
			this.player = player;
		}
		public abstract boolean isValidIndex(int index);
		public abstract int getCount();
		public boolean isBuffering() {
			return buffering;
		}
		/**
		 * isPlaying throws IllegalStateException in some player states; that case is logged and
		 * treated as not playing.
		 */
		public boolean isPlayerPlaying() {
			try {
				if (player.mediaPlayer != null &&
						player.mediaPlayer.isPlaying())
						return true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		public void onCompleteIndex(int index) {
		}
		public void onPrepared() {
		}
		public void onStart() {
		}
		public void onPlayRecord(int index, int duration, int position, int ticks) {
		}
		/**
		 * Takes position before duration, the reverse of onPlayRecord; callers here pass seconds,
		 * with elapsed measured from startTime.
		 */
		public void onPlayRecordDetail(int index, int position, int duration, int elapsed, int stalled) {
		}
		public void onDurationReady(int index, int duration) {
		}
		public void onSeek(int duration, int position, boolean progressChanged) {
		}
		public void onBufferingUpdate(int percent) {
		}
		public void onBufferingStart() {
		}
		public void onBufferingEnd() {
		}
		public void onPlaylistEnd() {
		}
		public void onInterupted(int index) {
		}
		public void onError() {
		}
		public int getSavedPosition(int index) {
			return 0;
		}
		public void onStop() {
		}
		public void onPause() {
		}
		/**
		 * A null URL means the current index has nothing to play: playNext moves on if another
		 * index exists, otherwise nothing happens.
		 */
		public void setVideoUrl(String videoUrl) {
			if (videoUrl != null)
				player.playUrl(videoUrl);
			else
				player.playNext();
		}
		public int getCurrentPosition() {
			if (player.mediaPlayer != null) {
				return player.mediaPlayer.getCurrentPosition();
			}
			return 0;
		}
		/**
		 * Returns 0 unless the player is paused or playing, so callers asking before prepare
		 * completes get 0 rather than a player value.
		 */
		public int getDuration() {
			AppLog.verbose(TAG, "get duration: mediaplayer null ? " + (player.mediaPlayer == null));
			if (player.mediaPlayer != null && 
				(player.paused || player.mediaPlayer.isPlaying())) {
				AppLog.verbose(TAG, "get duration: " + player.mediaPlayer.getDuration());
				return player.mediaPlayer.getDuration();
			} else
				return 0;
		}
		/**
		 * By default no index is playable, so playIndex refuses every index until a subclass
		 * overrides this.
		 */
		public boolean isPlayable(int index) {
			return false;
		}
		public int getStartIndex() {
			return 0;
		}
		/**
		 * Receives the difference between consecutive getRxKb readings, about kilobytes per second
		 * since SpeedTask runs every second.
		 */
		public void onSetSpeed(long bps) {

		}

	}

	private PlaybackCallback callback;
	/**
	 * True between a successful pause and the next resume or playUrl; progress messages and tick
	 * counting are suspended while it is set.
	 */
	private boolean paused = false;
	/**
	 * Index last accepted by playIndex; reset to 0 at playlist end.
	 */
	private int currentIndex;
	private MediaPlayer mediaPlayer;
	/**
	 * Makes only the first valid surfaceCreated call play; later surfaces get a fresh player but
	 * start nothing.
	 */
	boolean started = false;
	boolean preparing;
	private static final String TAG = VideoPlayer.class.getName();
	private ProgressTask progressTask;
	private SpeedTask speedTask;
	private Timer timer;
	/**
	 * Previous cumulative reading; 0 means no reading yet, so the first SpeedTask run only stores
	 * a baseline.
	 */
	long lastRxKb;

	/**
	 * Runs on the Timer thread and only posts message 0, leaving MediaPlayer calls to the
	 * handler's thread.
	 */
	public class ProgressTask extends TimerTask {

		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}

	}
	
	public class SpeedTask extends TimerTask {

		@Override
		public void run() {
			long rx = getRxKb();
			AppLog.verbose(TAG, "buffering :" + rx + "bytes");
			// Example: readings 5120 then 5376 one second apart post 256. If getRxKb keeps
			// returning 0, the baseline stays 0 and no speed message is ever sent. Multiplying and
			// dividing by 1000 leaves the value unchanged.
			if (lastRxKb != 0) {
				Message msg = Message.obtain(handler, 1, (rx - lastRxKb) * 1000 / 1000);
				handler.sendMessage(msg);
			}
			lastRxKb = rx;
		}

	}

	/**
	 * Looks up the app's uid only to test whether per-uid counting is supported; if it is not,
	 * returns 0, otherwise the device-wide total of received bytes divided by 1024.
	 */
	private long getRxKb() {
	    PackageManager pm = surfaceView.getContext().getPackageManager();   //获得PackageManager对象  
	    ApplicationInfo applicationInfo = null;  
	     try {  
	        applicationInfo = pm.getApplicationInfo(surfaceView.getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {  
	        e.printStackTrace();  
	    }  
	    return (TrafficStats.getUidRxBytes(applicationInfo.uid)==TrafficStats.UNSUPPORTED)?0:(TrafficStats.getTotalRxBytes()/1024);  
	}  
	
	/**
	 * tickCount counts speed ticks spent playing, not paused and not buffering. startTime marks
	 * the start of the current item, pauseTime the start of the latest pause or buffering, and
	 * stalledSeconds sums whole seconds spent in those states.
	 */
	int tickCount;
	long startTime;
	long pauseTime;
	int stalledSeconds;
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that created this player. Message 0 is progress, 1 is speed with a Long payload, and 2 is a
	 * URL waiting for a pending prepare.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mediaPlayer == null)
				return;

			if (msg.what == 0) {
				if (mediaPlayer.isPlaying() && !paused) {
					int current = mediaPlayer.getCurrentPosition();
					int duration = mediaPlayer.getDuration();
					// progressChanged false marks a timer update, while onSeekComplete sends true.
					if (duration > 0 && callback != null)
						callback.onSeek(duration, current, false);
				}
			} else if (msg.what == 1) {
				if (callback != null) {
					callback.onSetSpeed((Long)msg.obj);
					// The check comes before the increment, so a record goes out on the tick after
					// the thirtieth counted one. It always reports 30 ticks, and that tick itself
					// is not counted.
					if (tickCount >= 30) {
						tickCount = 0;
						if (mediaPlayer != null && mediaPlayer.isPlaying())
							callback.onPlayRecord(currentIndex, mediaPlayer.getDuration() / 1000,
									callback.getCurrentPosition() / 1000, 30);
					} else if (!paused && !callback.buffering &&
							mediaPlayer != null && mediaPlayer.isPlaying()) {
						tickCount++;
					}
				}
			} else if (msg.what == 2) {
				playUrl((String)msg.obj);
			}
		};
	};
	/**
	 * Pauses when the screen turns off; pause does nothing if the player is not playing.
	 */
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			pause();
		}
	};

	private void registerScreenOffReceiver(Context context) {
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(screenOffReceiver, screenFilter);
	}

	private void playUrl(String url) {
		if (mediaPlayer == null) {
			AppLog.error(TAG, "media player has not been created");
			return;
		}

		// While a prepare is still pending, the URL is re-posted as message 2, so playUrl retries
		// on every pass until onPrepared, onError or releasePlayer clears preparing. clearMessages
		// drops a URL still waiting this way.
		if (preparing) {
			handler.sendMessage(Message.obtain(handler, 2, url));
			return;
		}

		// Stops and records the current item if it is playing, but keeps the player; reset then
		// returns it to the idle state for the new data source.
		stop(false);
		try {
			AppLog.verbose(TAG, "play url:" + url);
			paused = false;
			stalledSeconds = 0;
			tickCount = 0;
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
			// Set only after prepareAsync returns. onPrepared, onError, releasePlayer or the
			// IOException path clears it again.
			preparing = true;

		} catch (IOException e) {
			preparing = false;
			e.printStackTrace();
			AppLog.error(TAG, "play url error");
		}

	}

	/**
	 * The MediaPlayer is created in surfaceCreated, not here, so playUrl, pause, resume and seek
	 * do nothing until a valid surface exists.
	 */
	public VideoPlayer(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * If the current item is playing or paused, this first closes its statistics: it adds stalled
	 * time, fires onInterupted and both play records, and clears duration. It accepts the new
	 * index only if both isPlayable and isValidIndex hold; on refusal it calls the callback's
	 * onPrepared and returns false, leaving currentIndex unchanged.
	 */
	public boolean playIndex(int index) {
		if (callback != null) {
			if (callback.isPlayerPlaying() || paused) {
				long endTime = System.currentTimeMillis();
				if (paused || callback.isBuffering()) {
					stalledSeconds += (endTime - pauseTime) / 1000;
				}
				if (paused)
					pause();
				callback.onInterupted(currentIndex);
				callback.onPlayRecord(currentIndex, mediaPlayer.getDuration() / 1000,
						callback.getCurrentPosition() / 1000, tickCount);
				callback.onPlayRecordDetail(currentIndex, mediaPlayer.getCurrentPosition() / 1000,
						mediaPlayer.getDuration() / 1000, (int) ((endTime - startTime) / 1000), stalledSeconds);
				callback.duration = 0;
				AppLog.verbose(TAG, "play index: " + index + ", stop index " + currentIndex + " first");
			}
			AppLog.verbose(TAG, "play index " + index);
			if (callback.isPlayable(index) && callback.isValidIndex(index)) {
				currentIndex = index;
				return true;
			} else {
				callback.onPrepared();
			}
		} else {
			AppLog.error(TAG, "no callback set");
		}
		return false;
	}

	/**
	 * Play records and onStop go out only when the player is actually playing, so stopping a
	 * paused item sends none. Returns true whenever a player exists, and false when there is none
	 * or the player threw IllegalStateException.
	 */
	public boolean stop(boolean releaseMediaPlayer) {
		try {
			if (mediaPlayer != null) {
				AppLog.verbose(TAG, "stop");
				if (mediaPlayer.isPlaying()) {
					long endTime = System.currentTimeMillis();
					if (paused || callback.isBuffering()) {
						stalledSeconds += (endTime - pauseTime) / 1000;
					}
					callback.onPlayRecord(currentIndex, mediaPlayer.getDuration() / 1000,
							callback.getCurrentPosition() / 1000, tickCount);
					callback.onPlayRecordDetail(currentIndex, mediaPlayer.getCurrentPosition() / 1000,
							mediaPlayer.getDuration() / 1000, (int) ((endTime - startTime) / 1000), stalledSeconds);
					callback.onStop();
					mediaPlayer.stop();
					callback.duration = 0;
				}
				if (releaseMediaPlayer)
					releasePlayer();
				return true;

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return false;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * unregisterReceiver throws when the receiver was never registered, which happens when
	 * surfaceCreated returned early on an invalid surface; the exception is logged and ignored.
	 */
	private void unregisterScreenOffReceiver(Context context) {
		try {
			context.unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (callback != null)
			callback.onBufferingUpdate(percent);

	}

	/**
	 * Returns early while ready or completed is set, so a second completion for the same item
	 * reports nothing and does not advance. After the last index it fires onPlaylistEnd and
	 * rewinds currentIndex to 0; otherwise it plays the next index unless the surface is gone.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		AppLog.verbose(TAG, "complete");
		paused = false;
		if (callback == null || callback.ready || callback.completed)
			return;
		long endTime = System.currentTimeMillis();
		callback.onCompleteIndex(currentIndex);
		callback.onPlayRecord(currentIndex, mp.getDuration() / 1000,
				callback.getCurrentPosition() / 1000, tickCount);
		callback.onPlayRecordDetail(currentIndex, mp.getCurrentPosition() / 1000,
				callback.duration / 1000, (int) ((endTime - startTime) / 1000), stalledSeconds);
		callback.completed = true;
		callback.duration = 0;
		if (!hasNext()) {
			callback.completed = true;
			callback.onPlaylistEnd();
			currentIndex = 0;
		} else {
			if (!surfaceLost)
				playNext();
		}
	}

	public boolean hasNext() {
		// Requires a callback. getCount bounds the indexes.
		return currentIndex + 1 < callback.getCount();
	}

	/**
	 * Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion, and a
	 * failed item is recorded and the playlist advances as if the item had ended.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AppLog.error(TAG, "media player err: what=" + what + ", extra=" + extra);
		// A failed prepare is over, so later URLs are played, not re-posted.
		preparing = false;
		if (callback != null)
			callback.onError();
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			break;

		// A buffering start during a pause keeps the pause's start time, so the overlap is not
		// counted twice.
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			AppLog.verbose(TAG, "buffering start");
			if (!paused)
				pauseTime = System.currentTimeMillis();
			if (callback != null && !surfaceLost) {
				callback.buffering = true;
				callback.onBufferingStart();
			}
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			AppLog.verbose(TAG, "buffering end");
			if (!paused) {
				long endTime = System.currentTimeMillis();
				// stalledSeconds adds up whole seconds spent paused or buffering. Each interval
				// truncates on its own, so 2.9 s adds 2.
				stalledSeconds += (endTime - pauseTime) / 1000;
			}
			if (callback != null && !surfaceLost) {
				callback.buffering = false;
				callback.onBufferingEnd();
			}
			break;
		}

		return false;
	}

	/**
	 * Called once prepareAsync finishes. A saved position of 0 or less starts from the beginning,
	 * and startTime marks the start of the elapsed time given in the play records.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		AppLog.verbose(TAG, "media player prepared");
		preparing = false;
		callback.onPrepared();
		int width = mp.getVideoWidth();
		int height = mp.getVideoHeight();
		if (width != 0 && height != 0) {
			AppLog.verbose(TAG, "media player start");

		} else {
			AppLog.error(TAG, "video width or height equals zero!");
		}

		if (callback != null) {
			callback.duration = mp.getDuration();
			callback.onDurationReady(currentIndex, mp.getDuration());
			callback.completed = false;
			callback.ready = false;
		}

		int savedPosition = 0;
		if (callback != null) {
			savedPosition = callback.getSavedPosition(currentIndex);
		}
		if (savedPosition > 0)
			mp.seekTo(savedPosition);
		mp.start();
		startTime = System.currentTimeMillis();
		
		if (callback != null)
			callback.onStart();
	}

	/**
	 * Reports only while playing or paused, with progressChanged true to set seeks apart from
	 * timer updates.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (callback != null && (mp.isPlaying() || paused))
			callback.onSeek(mp.getDuration(), mp.getCurrentPosition(), true);
		AppLog.verbose(TAG, "seek complete");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	public void seek(int seekTime) {
		try {
			if (mediaPlayer != null) {
				AppLog.verbose(TAG, "seek");
				mediaPlayer.seekTo(seekTime);

			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes every pending message, including URLs that playUrl re-posted while a prepare was
	 * pending.
	 */
	public void clearMessages() {
		handler.removeCallbacksAndMessages(null);

	}

	public void releasePlayer() {
		if (mediaPlayer != null)
			mediaPlayer.release();
		// Cleared so that queued messages and later calls see no player. A prepare still pending
		// goes with the player, so the next URL is played, not re-posted.
		mediaPlayer = null;
		preparing = false;
	}

	/**
	 * Starting again ends a pause interval: unless a buffering interval is still open, the seconds
	 * since pauseTime go into stalledSeconds. Returns false when there is no player, it is already
	 * playing, or start threw.
	 */
	public boolean resume() {
		try {
			if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
				AppLog.verbose(TAG, "start");
				mediaPlayer.start();
				paused = false;
				if (callback != null) {
					if (!callback.isBuffering()) {
						long endTime = System.currentTimeMillis();
						stalledSeconds += (endTime - pauseTime) / 1000;
					}
					callback.onStart();
				}
				return true;
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean stopPlayer() {
		return stop(true);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		AppLog.verbose(TAG, "surface changed");
	}

	/**
	 * Set in surfaceDestroyed and cleared in surfaceCreated; while set, completion does not
	 * advance and buffering events do not reach the callback.
	 */
	private boolean surfaceLost;

	/**
	 * An invalid surface returns before anything is created, leaving no player, timer or receiver.
	 * Each valid surface gets a new MediaPlayer bound to this holder.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLog.verbose(TAG, "surface created");
			
		Surface surface = holder.getSurface();
		if (surface == null || !surface.isValid())
			return;
		
		surfaceLost = false;
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnInfoListener(this);

		if (!started) {
			play();
			started = true;
		}

		// Progress runs every 500 ms and speed every 1000 ms, both from time 0; each surface gets
		// its own Timer, which surfaceDestroyed cancels.
		timer = new Timer();
		progressTask = new ProgressTask();
		timer.schedule(progressTask,
				0, 500);
		speedTask = new SpeedTask();
		timer.schedule(speedTask,
				0, 1000);
		
		registerScreenOffReceiver(surfaceView.getContext());
			
	}

	/**
	 * Timer tasks are cancelled and messages cleared before the player is stopped and released, so
	 * no queued progress, speed or retry message reaches it; handleMessage also returns when the
	 * player is null.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.verbose(TAG, "surface destroyed");
		surfaceLost = true;
		if (progressTask != null)
			progressTask.cancel();
		if (speedTask != null)
			speedTask.cancel();
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		clearMessages();
		stopPlayer();
		unregisterScreenOffReceiver(surfaceView.getContext());
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * pauseTime is set only when no buffering interval is open, so a pause during buffering keeps
	 * the earlier start.
	 */
	public boolean pause() {
		try {
			if (mediaPlayer != null &&
				mediaPlayer.isPlaying()) {
				AppLog.verbose(TAG, "pause");
				mediaPlayer.pause();
				paused = true;
				if (callback != null) {
					if (!callback.isBuffering()) {
						pauseTime = System.currentTimeMillis();
					}
					callback.onPause();
				}
				return true;
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Restarts from the callback's start index; needs a callback.
	 */
	public boolean play() {
		currentIndex = callback.getStartIndex();
		AppLog.verbose(TAG, "play");
		return playIndex(currentIndex);
	}

	/**
	 * At the last index this does nothing.
	 */
	public void playNext() {
		if (hasNext()) {
			AppLog.verbose(TAG, "play next");
			playIndex(currentIndex + 1);
		}
	}

	public void setCallback(PlaybackCallback callback) {
		this.callback = callback;
		
	}

	/**
	 * Works while paused too. Example: position 5000 with delta -8000 seeks to 0; position 118000
	 * with delta 10000 and duration 120000 seeks to 120000.
	 */
	public void move(int delta) {
		try {
			if (mediaPlayer != null && (mediaPlayer.isPlaying() || paused)) {
				int newPosition = mediaPlayer.getCurrentPosition() + delta;
				if (newPosition < 0)
					newPosition = 0;
				int duration = mediaPlayer.getDuration();
				if (newPosition >= duration)
					newPosition = duration;
				mediaPlayer.seekTo(newPosition);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
