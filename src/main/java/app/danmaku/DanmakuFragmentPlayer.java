package app.danmaku;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import app.list.RequestStruct;
import app.support.AppLog;
import app.support.PrefsStore;

import f.a.a.a.c_2.d_2;
import f.a.a.b.a.c_2;
import f.a.a.b.a.e_2;
import f.a.a.b.b.b_2;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CoursePlayerActivity;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructCourse;

public class DanmakuFragmentPlayer extends PlayerFragment {
	public static final String TAG2 = DanmakuFragmentPlayer.class.getName();

	public BarrageLoader danmakuParser;
	public DanmakuSurfaceView danmakuView;

	public boolean pendingStart;

	public BroadcastReceiver barrageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE"))
				return;

			String barrageText = intent.getStringExtra("barrage");
			StructCourse course = ((CoursePlayerActivity)getActivity()).course;
			AppLog.verbose("DanmakuFragmentPlayer", "begin send barrage, mParser=" + ((danmakuParser == null) ? "null" : "true"));
			if (course == null || course.mBean == null)
				return;
			if ( danmakuParser == null )
				return;
			StructAddBarrage request = new StructAddBarrage();
			request.setContent(course.mBean.data.video_list.get(getController().getCurrentVideoIndex()).video_id,
					barrageText, callback.getCurrentPosition());
			request.request();
			AppLog.verbose("DanmakuFragmentPlayer", "send barrage");

			c_2 danmaku = b_2.a(1);
			danmaku.b = barrageText;
			danmaku.a = danmakuView.getCurrentTime() + 200L;
			danmaku.i_3 = (danmakuParser.b().a() - 0.6f) * 64.0f;
			danmaku.d = -1;
			danmaku.g = -1874688;

			danmakuView.addDanmaku(danmaku);
		}
	};

	public RequestStruct.OnResultListener barrageResultListener = new RequestStruct.OnResultListener() {
		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode result, String msg) {
			if (request instanceof StructBarrage) {
				releaseDanmaku((StructBarrage) request);
				request.removeOnResultListener(this);
			}
		}
	};

	@Override
	public void onProgressUpdate(int progress) {
		if ( danmakuView.g() )
		{
			danmakuView.seekTo((long)progress);
			if ( getController().isPaused() )
			{
				pendingStart = true;
				danmakuView.h();
			}
		}
	}

	@Override
	public void onPartSelected(int index, int position) {
		StructCourse course = ((CoursePlayerActivity)getActivity()).course;
		if ( course != null && course.mBean != null )
		{
			StructCourse.StructBean.DataBean.VideoBean video = course.mBean.data.video_list.get(index);
			StructBarrage request = new StructBarrage();
			request.setContent(video.video_id, 0, position);
			request.addOnResultListener(barrageResultListener);
			request.request();
		}
	}

	@Override
	public void onBarrageToggled(boolean enabled) {
		if ( enabled )
			danmakuView.m();
		else
			danmakuView.e();
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(barrageReceiver);

		danmakuView.setCallback(null);
		super.onDestroyView();
		if (danmakuView != null) {
			danmakuView.j();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		danmakuView = (DanmakuSurfaceView)view.findViewById(R.id.danmaku);

		super.onViewCreated(view, state);

		danmakuView.setOnClickListener(null);
		danmakuView.setClickable(false);

		f.a.a.b.a.q.b_2.g.a(2, 3.0f);
		if (danmakuView != null) {
			d_2 callback = new d_2() {
				@Override
				public void a() {
					AppLog.verbose(getTag2(), "Danmaku prepared, then start");
					danmakuView.n();
					if ( isPendingStart(DanmakuFragmentPlayer.this) )
						danmakuView.h();
				}

				@Override
				public void updateTimer(e_2 timer) {
				}
			};
			danmakuView.setCallback(callback);
			danmakuView.showFPS(false);
			danmakuView.enableDanmakuDrawingCache(true);
		}

		if (PrefsStore.getInstance().isBarrageEnabled())
			danmakuView.m();
		else
			danmakuView.e();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
		getActivity().registerReceiver(barrageReceiver, intentFilter);
	}

	@Override
	public void onBufferingEnd() {
		AppLog.verbose(TAG2, "buffering end, then resume");
		try {
			pendingStart = false;
			if ( danmakuView.g() )
				danmakuView.l();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBufferingStart() {
		AppLog.verbose(TAG2, "buffering start, then pause");
		try {
			pendingStart = true;
			if (danmakuView.g() )
				danmakuView.h();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void releaseDanmaku(StructBarrage request) {
		danmakuParser = new BarrageLoader();
		danmakuParser.a(new BarrageParserSource(request));
		danmakuView.prepare(danmakuParser);
		if ( !callback.isPlaying() || callback.isPaused() )
		{
			pendingStart = true;
			if ( danmakuView.g() )
				danmakuView.h();
		}
	}

	@Override
	public void onPlayerReleaseQuietly() {
		try {
			danmakuView.j();
		} catch (Exception e) {
			e.printStackTrace();
		}
		danmakuParser = null;
	}

	@Override
	public void onPlayerRelease() {
		danmakuView.j();
		danmakuParser = null;
	}

	@Override
	public void onPlayerPause() {
		if ( danmakuParser == null )
			return;
		if ( danmakuView.g() )
			danmakuView.h();
		pendingStart = true;
	}

	@Override
	public void onPlayerResume() {
		if ( danmakuParser == null )
			return;
		if ( danmakuView.g() )
		{
			danmakuView.seekTo((long)callback.getCurrentPosition());
			danmakuView.l();
		}

		pendingStart = false;
	}

	@Override
	public void onPlayerStop() {
		if (danmakuView.g()) {
			danmakuView.o();
		}
		danmakuParser = null;
	}

	static public boolean isPendingStart(DanmakuFragmentPlayer player) {
		return player.pendingStart;
	}

	static public BarrageLoader getDanmakuParser(DanmakuFragmentPlayer player) {
		return player.danmakuParser;
	}

	static public String getTag2() {
		return TAG2;
	}
}
