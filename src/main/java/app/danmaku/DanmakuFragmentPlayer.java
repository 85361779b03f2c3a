/*
 * Runs a DanmakuSurfaceView overlay that follows the player fragment's playback. Selecting a part
 * requests that video's barrages. The result listener builds a BarrageLoader from them and
 * prepares the view, and the prepared callback starts it, then pauses at once if pendingStart is
 * set. Buffering, stop, start, progress and stall callbacks pause, resume, seek or stop the
 * overlay, checking isPrepared before touching it. A receiver registered in onViewCreated and
 * unregistered in onDestroyView posts typed text to the server and also shows it locally as a
 * scrolling item.
 */
package app.danmaku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import app.list.RequestStruct;
import app.support.AppLog;
import app.support.PrefsStore;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CoursePlayerActivity;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructCourse;

public class DanmakuFragmentPlayer extends PlayerFragment {
	public static final String TAG = DanmakuFragmentPlayer.class.getName();

	/**
	 * Null until a barrage list arrives, and null again after release or stall. The send receiver,
	 * onPlayStarted and onPlayStopped do nothing while it is null.
	 */
	public BarrageLoader danmakuParser;
	public DanmakuSurfaceView danmakuView;

	/**
	 * Set whenever the overlay should stay paused (buffering, stopped, paused controller, player
	 * not playing), and cleared on buffer end or play start. The prepared callback reads it to
	 * pause right after starting.
	 */
	public boolean pendingStart;

	public BroadcastReceiver barrageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE"))
				return;

			String barrageText = intent.getStringExtra("barrage");
			// The hosting activity must be a CoursePlayerActivity, or this cast throws
			// ClassCastException.
			StructCourse course = ((CoursePlayerActivity)getActivity()).course;
			AppLog.verbose("DanmakuFragmentPlayer", "begin send barrage, mParser=" + ((danmakuParser == null) ? "null" : "true"));
			// Nothing is sent until a course and a barrage loader both exist, so text sent before
			// the list arrives is dropped.
			if (course == null || course.mBean == null)
				return;
			if ( danmakuParser == null )
				return;
			StructAddBarrage request = new StructAddBarrage();
			// The video id comes from the part the controller is playing, and the timestamp is the
			// player's current position.
			request.setContent(course.mBean.data.video_list.get(getController().getCurrentIndex()).video_id,
					barrageText, callback.getCurrentPosition());
			request.request();
			AppLog.verbose("DanmakuFragmentPlayer", "send barrage");

			BaseDanmaku danmaku = DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
			danmaku.text = barrageText;
			// Scheduled 200 ms after the overlay's current time, so the local copy enters just
			// after now.
			danmaku.time = danmakuView.getCurrentTime() + 200L;
			// Size scales with display density. At density 2.0 it is (2.0 - 0.6) * 64 = 89.6, and
			// at 3.0 it is 153.6.
			danmaku.textSize = (danmakuParser.getDisplayer().getDensity() - 0.6f) * 64.0f;
			danmaku.textColor = Color.WHITE;
			danmaku.textShadowColor = -1874688;

			danmakuView.addDanmaku(danmaku);
		}
	};

	/**
	 * Acts on StructBarrage results whatever the result code, then detaches itself so one request
	 * prepares the overlay at most once.
	 */
	public RequestStruct.OnResultListener barrageResultListener = new RequestStruct.OnResultListener() {
		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode result, String msg) {
			if (request instanceof StructBarrage) {
				prepareDanmaku((StructBarrage) request);
				request.removeOnResultListener(this);
			}
		}
	};

	@Override
	public void onProgressUpdate(int progress) {
		// Before preparation there is nothing to seek, so progress updates are ignored until then.
		if ( danmakuView.isPrepared() )
		{
			danmakuView.seekTo((long)progress);
			if ( getController().isPaused() )
			{
				// Marking pendingStart keeps the overlay paused until onPlayStarted or
				// onBufferEnded clears it.
				pendingStart = true;
				danmakuView.pause();
			}
		}
	}

	@Override
	public void onPartSelected(int index, int duration) {
		StructCourse course = ((CoursePlayerActivity)getActivity()).course;
		if ( course != null && course.mBean != null )
		{
			StructCourse.StructBean.DataBean.VideoBean video = course.mBean.data.video_list.get(index);
			StructBarrage request = new StructBarrage();
			// Each selection fires a fresh request with 0 and the part's duration. Its result
			// replaces danmakuParser through prepareDanmaku.
			request.setContent(video.video_id, 0, duration);
			request.addOnResultListener(barrageResultListener);
			request.request();
		}
	}

	@Override
	public void onBarrageToggled(boolean enabled) {
		if ( enabled )
			danmakuView.show();
		else
			danmakuView.hide();
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onViewCreated. Unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(barrageReceiver);

		// Detaching the callback first keeps a late prepared() from starting a view that is being
		// released.
		danmakuView.setCallback(null);
		super.onDestroyView();
		if (danmakuView != null) {
			danmakuView.release();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		danmakuView = (DanmakuSurfaceView)view.findViewById(R.id.danmaku);

		super.onViewCreated(view, state);

		danmakuView.setOnClickListener(null);
		danmakuView.setClickable(false);

		// Sets style 2 with 3.0 on the shared DEFAULT config, so every view using that config is
		// affected.
		master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3.0f);
		if (danmakuView != null) {
			DrawHandler.Callback drawCallback = new DrawHandler.Callback() {
				@Override
				public void prepared() {
					AppLog.verbose(getLogTag(), "Danmaku prepared, then start");
					// Starts once the data is parsed. The pause that follows covers playback that
					// was buffering, stopped or paused before preparation finished.
					danmakuView.start();
					if ( isPendingStart(DanmakuFragmentPlayer.this) )
						danmakuView.pause();
				}

				@Override
				public void updateTimer(DanmakuTimer timer) {
				}
			};
			danmakuView.setCallback(drawCallback);
			danmakuView.showFPS(false);
			danmakuView.enableDanmakuDrawingCache(true);
		}

		// Initial visibility follows the saved preference, and onBarrageToggled changes it later.
		if (PrefsStore.getInstance().isBarrageEnabled())
			danmakuView.show();
		else
			danmakuView.hide();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
		// On API 33 and above the receiver is not exported, so only this app's own broadcasts reach
		// it; older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getActivity().registerReceiver(barrageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			getActivity().registerReceiver(barrageReceiver, intentFilter);
	}

	@Override
	public void onBufferEnded() {
		AppLog.verbose(TAG, "buffering end, then resume");
		try {
			// Cleared even when the view is not prepared yet, so the prepared callback will leave
			// the overlay running.
			pendingStart = false;
			if ( danmakuView.isPrepared() )
				danmakuView.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferStarted() {
		AppLog.verbose(TAG, "buffering start, then pause");
		try {
			// Set even before preparation, so the overlay comes up paused if buffering is still
			// going on.
			pendingStart = true;
			if (danmakuView.isPrepared() )
				danmakuView.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new BarrageLoader over the request and prepares the view with it.
	 * Starting happens later, in the prepared() callback.
	 */
	public void prepareDanmaku(StructBarrage request) {
		danmakuParser = new BarrageLoader();
		danmakuParser.load(new BarrageParserSource(request));
		danmakuView.prepare(danmakuParser);
		// If the player is not really playing, pendingStart makes the prepared callback pause
		// right after starting. A view that is already prepared is paused now.
		if ( !callback.isPlayerPlaying() || getController().isPaused() )
		{
			pendingStart = true;
			if ( danmakuView.isPrepared() )
				danmakuView.pause();
		}
	}

	/**
	 * Same as onPlayerRelease but swallows any exception from release. Both drop danmakuParser, so
	 * later play callbacks return early.
	 */
	public void onPlayerReleaseQuietly() {
		try {
			danmakuView.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		danmakuParser = null;
	}

	public void onPlayerRelease() {
		danmakuView.release();
		danmakuParser = null;
	}

	@Override
	public void onPlayStopped() {
		if ( danmakuParser == null )
			return;
		if ( danmakuView.isPrepared() )
			danmakuView.pause();
		pendingStart = true;
	}

	@Override
	public void onPlayStarted() {
		if ( danmakuParser == null )
			return;
		if ( danmakuView.isPrepared() )
		{
			// Realigns the overlay to the player's position before resuming.
			danmakuView.seekTo((long)callback.getCurrentPosition());
			danmakuView.resume();
		}

		pendingStart = false;
	}

	@Override
	public void onStalled() {
		if (danmakuView.isPrepared()) {
			// After this the play callbacks do nothing until prepareDanmaku builds a new loader.
			danmakuView.stop();
		}
		danmakuParser = null;
	}

	/**
	 * Static accessor taking the instance explicitly. The prepared callback reads pendingStart
	 * through it.
	 */
	static public boolean isPendingStart(DanmakuFragmentPlayer player) {
		return player.pendingStart;
	}

	static public BarrageLoader getDanmakuParser(DanmakuFragmentPlayer player) {
		return player.danmakuParser;
	}

	static public String getLogTag() {
		return TAG;
	}
}
