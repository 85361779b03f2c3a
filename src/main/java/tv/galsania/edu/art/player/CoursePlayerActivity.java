/*
 * Plays the parts of one course with a remote control: onCreate reads the course, starting part
 * and start offset from the intent, and playPart either holds a part behind login and purchase or
 * sends the URL and exercise requests. urlResultListener is shared by those requests; a successful
 * URL request posts loadUrlTask, which picks a clarity and calls playVideo. A tool bar with four
 * drop-down panels (parts, exercises, clarity, barrage) is tracked by the single panelState field,
 * and handleKey moves between the panels with the D-pad. Once the player is prepared, barrage
 * comments are requested and fed to the danmaku view, and a broadcast can post new comments.
 * Adapters and listeners are built in the constructor so that they already exist when initViews
 * attaches them.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.pay.PayManager;

import app.activity.TrackedActivity;
import app.analytics2.AnalyticsEvents;
import app.danmaku.BarrageLoader;
import app.danmaku.BarrageParserSource;
import app.db.ExerciseDao;
import app.dialog.LoadingDialog;
import app.dialog.PayCallback;
import app.dialog.SingleExerciseDialog;
import app.list.RequestStruct;
import app.support.AppLog;
import app.support.DeviceChannel;
import app.support.PrefsStore;
import app.support.StructCache;
import app.support.ViewRecycler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructQueryOrder;
import tv.galsania.edu.art.struct.impl.StructUrl;

public class CoursePlayerActivity extends TrackedActivity{
	/**
	 * Course data from the intent extra "data"; most methods read course.mBean.data.info and
	 * video_list through it.
	 */
	public StructCourse course;
	/**
	 * Time of the last back press that was not used by a panel, for the two-second exit window in
	 * onBackPressed.
	 */
	public long lastBackPressTime;

	public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	public VideoView videoView;
	public MediaController mediaController;
	public BaseAdapter clarityAdapter;
	public ListView clarityList;
	public BaseAdapter partAdapter;
	/**
	 * Maps a part index to the offset captured just before a clarity switch; playVideo removes the
	 * entry, so each offset is applied once.
	 */
	public HashMap<Integer, Integer> playedPositions = new HashMap<>();
	public ListView partList;
	public View barrageList;
	public BaseAdapter exerciseAdapter;
	public ListView exerciseList;
	public TextView clarityTool;
	public TextView partTool;
	public TextView barrageTool;
	public TextView exerciseTool;
	public CheckedTextView barrageSwitch;
	public LinearLayout controlTools;
	public ImageView qrCode;
	public DanmakuSurfaceView danmakuView;

	/**
	 * Which panel is open: -1 none, 0 parts, 1 exercises, 2 clarity, 3 barrage. Each show method
	 * calls the other hide methods first, and each hide method acts only when the state matches
	 * its own number, so at most one panel is ever open.
	 */
	public int panelState = -1;
	/**
	 * Whether the tool bar is slid down; it stops showControlTools and hideControlTools from
	 * repeating their animations.
	 */
	public boolean controlsShown;
	/**
	 * Set after the first global layout has measured the panels and moved them off-screen.
	 */
	public boolean layoutReady;

	public BroadcastReceiver receiver;
	/**
	 * Together with pendingPartIndex, holds the arguments of a playPart call that was stopped for
	 * login or purchase, so that call can be repeated after payment.
	 */
	public String currentVideoId;
	public int pendingPartIndex;

	/**
	 * URL request for one episode and part; playPart compares its mEpisodeId and mPartId with the
	 * selected part to decide whether it still applies.
	 */
	public StructUrl urlRequest = new StructUrl();

	public StructExercise exerciseRequest = new StructExercise();

	/**
	 * Stored answers for the current part, keyed by exercise id, where 0 counts as correct; null
	 * until exerciseRequest returns.
	 */
	public Map<String, Integer> exerciseAnswers;

	/**
	 * Clarity keys offered by urlRequest, in list order; clarityNames turns them into labels.
	 */
	public List<String> clarities;

	public boolean danmakuEnabled;

	public HashMap<String, String> clarityNames;

	/**
	 * Set when barrage comments should stay paused; the danmaku prepared callback reads it.
	 */
	public boolean danmakuPending;

	public Handler handler= new Handler();

	/**
	 * Built in the constructor and posted one second after urlRequest succeeds.
	 */
	public Runnable loadUrlTask;

	/**
	 * Index into video_list of the part being played, starting from the intent extra "index".
	 */
	public int currentPart = -1;

	/**
	 * Start offset from the intent extra "seek"; playVideo passes it to seekTo once and then
	 * clears it.
	 */
	public int seekPosition;

	public PayManager payManager = PayManager.getInstance();

	/**
	 * On success, marks the course paid on the local data and repeats the held playPart call; on
	 * failure, closes the player and shows the message if there is one.
	 */
	public PayManager.OnPayListener payListener = new PayManager.OnPayListener() {
		public void onPaySuccess(final PayManager.PayInfo info) {
			markPaid(null);
			playPart(currentVideoId, pendingPartIndex);
		}
		public void onPayFail(final String msg) {
			finish();
			if (msg != null) {
				Toast.makeText(CoursePlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Set by prepareDanmaku; the broadcast receiver and pauseDanmaku do nothing while it is null.
	 */
	public BarrageLoader danmakuParser;

	/**
	 * Calls the three other hide methods first, which puts panelState back to -1 unless the
	 * barrage panel is already open; in that case it returns early and leaves the running
	 * animation alone. Focus goes to the switch because this panel holds a single toggle rather
	 * than a list.
	 */
	public final void showBarragePanel() {
		hideClarityPanel();
		hidePartPanel();
		hideExercisePanel();
		if(panelState == 3) {
			return;
		}
		panelState= 3;
		barrageSwitch.setFocusable(true);
		barrageSwitch.requestFocus();
		// Cancelling the running slide first means a quick hide followed by a show cannot end at
		// the hidden offset.
		barrageList.animate().cancel();
		barrageList.animate().translationY(0).start();
	}

	/**
	 * Same pattern as the barrage panel for state 2; the clarity tool is also marked selected, so
	 * the tool row shows which panel is open.
	 */
	public final void showClarityPanel() {
		hidePartPanel();
		hideBarragePanel();
		hideExercisePanel();
		if(panelState == 2 ) {
			return;
		}
		panelState= 2;
		clarityList.setFocusable(true);
		clarityList.requestFocus();
		clarityTool.setSelected(true);
		clarityList.animate().cancel();
		clarityList.animate().translationY(0).start();
	}

	public final void showMediaController() {
		if (!mediaController.isShowing()) {
			mediaController.show();
		}
	}

	/**
	 * Redraws the adapter before opening, so the on/off row and the answer checks match the
	 * current setting and the current answers.
	 */
	public final void showExercisePanel() {
		hideClarityPanel();
		hideBarragePanel();
		hidePartPanel();
		if(panelState == 1) {
			return;
		}
		panelState= 1;
		exerciseAdapter.notifyDataSetChanged();
		exerciseList.setFocusable(true);
		exerciseList.requestFocus();
		exerciseTool.setSelected(true);
		exerciseList.animate().cancel();
		exerciseList.animate().translationY(0).start();
	}


	/**
	 * Only ever opens: the playback controller is hidden and the tool bar slides down with the
	 * parts panel. Nothing happens while the controller reports preparing.
	 */
	public final void toggleToolsPanel() {
		if (mediaController.isPreparing()) {
			return;
		}
		hideMediaController();
		showControlTools();
	}

	/**
	 * Same pattern for state 0, the parts panel.
	 */
	public final void showPartPanel() {
		hideClarityPanel();
		hideBarragePanel();
		hideExercisePanel();
		if(panelState == 0) {
			return;
		}
		panelState= 0;
		partList.setFocusable(true);
		partList.requestFocus();
		partTool.setSelected(true);
		partList.animate().cancel();
		partList.animate().translationY(0).start();
	}

	/**
	 * While the tools are shown, the seek bar loses focus so the D-pad moves between panels. The
	 * 10-second auto-hide starts here, and the parts panel is opened as the default.
	 */
	public final void showControlTools() {
		if(controlsShown) {
			return;
		}
		mediaController.setSeekFocusable(false);
		scheduleAutoHide();
		controlsShown = true;
		showPartPanel();
		controlTools.animate().cancel();
		controlTools.animate().translationY(0).start();
	}

	public void stopPlayback() {
		videoView.stopVideo();
	}

	/**
	 * Builds "course name-part name", or only the course name when the part has no name; a course
	 * "Sketch" with part "Lines" gives "Sketch-Lines". Returns null without course data, and
	 * position must be a valid index into video_list.
	 */
	public String getPartTitle(int position) {
		if (course != null && course.mBean != null) {
			String name = course.mBean.data.video_list.get(position).name;
			return course.mBean.data.info.name
					+ (name == null ? "" : "-" + name);
		}
		return null;
	}

	/**
	 * The price is multiplied by the discount and divided by 100, so the discount acts as a
	 * percentage: price "200" with discount "80" gives 160.0. A zero result takes the free
	 * StructBuy path, whose success urlResultListener handles; any other amount goes to
	 * PayManager, which reports back through payListener. Analytics receives the amount in
	 * hundredths, 16000 in this example.
	 */
	public final void buyCourse() {
		if (course != null && course.mBean != null) {
			double realPrice = (Double.valueOf(course.mBean.data.info.price)
					* Double.valueOf(course.mBean.data.info.discount)) / 100.0;
			if (realPrice == 0 ) {
				StructBuy request = new StructBuy(0,course.mBean.data.info.tvid,false);
				request.request();
				request.addOnResultListener(urlResultListener);
			}else {
				payManager.pay(new PayManager.PayInfo(0, course.mBean.data.info.tvid,
						course.mBean.data.info.name, course.mBean.data.info.introduction, realPrice));
			}
			AnalyticsEvents.onPrepareToBuy(this, course.mBean.data.info.tvid,
					course.mBean.data.info.name, AnalyticsEvents.BuySource.FromPlayer, (int) (realPrice * 100));
		}
	}

	/**
	 * Asks for the part's barrage comments from 0 to duration; the result reaches
	 * urlResultListener, which passes it to prepareDanmaku.
	 */
	public void requestBarrage(int partIndex, int duration) {
		if (course != null && course.mBean != null) {
			StructCourse.StructBean.DataBean.VideoBean part = course.mBean.data.video_list
					.get(partIndex);
			StructBarrage request = new StructBarrage();
			request.setContent(part.video_id, 0, duration);
			request.addOnResultListener(urlResultListener);
			request.request();
		}
	}
	/**
	 * Playback is paused while the dialog is open and resumed when it is dismissed. position is
	 * the exercise index, which is the list row minus one because row 0 is the on/off toggle.
	 */
	public final void showExerciseDialog(final int position, final boolean showResult) {
		pausePlayerIfPlaying();
		StructExercise exercise = getExercise();
		SingleExerciseDialog dialog = new SingleExerciseDialog(this, exercise, exerciseAnswers, position, showResult);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				resumePlayer();
			}
		});
		dialog.show();
	}

	/**
	 * Sets has_pay on the local course data, so later playPart calls skip the purchase check.
	 */
	public final void markPaid(AnalyticsEvents.PayType payByZero) {
		course.mBean.data.info.has_pay=1;
	}

	/**
	 * Restarts the player on the new address, then seeks. A clarity switch that stored 95000 for
	 * this part resumes at 95000; otherwise the intent's seek applies, and for later parts that
	 * value is 0.
	 */
	public void playVideo(String videoUrl, String clarity) {
		videoView.stopVideo();
		videoView.setVideoPath(videoUrl);
		videoView.start();
		Integer played = playedPositions.remove(currentPart);
		videoView.seekTo(played != null ? played : seekPosition);//where a clarity switch left off, else the intent's seek, is used once
		seekPosition = 0;
		mediaController.setPreTitle(getPartTitle(currentPart));//播放时更新顶部播放标题
		mediaController.setVideoTitle(getPartTitle(currentPart));//播放时更新顶部播放标题
		// Storing the clarity that actually played makes later getClarity calls, and so the next
		// parts, use it.
		PrefsStore.getInstance().setClarity(clarity);
		if (clarityTool != null) {
			clarityTool.setText(clarityNames.get(clarity));
		}
	}

	/**
	 * Does nothing when the danmaku view was never set up, which happens when barrage is disabled
	 * for the device channel.
	 */
	public void setDanmakuVisible(boolean visible) {
		if (danmakuView == null) {
			return;
		}
		if (visible) {
			danmakuView.show();
		} else {
			danmakuView.hide();
		}
	}

	/**
	 * Called from onKeyUp. Center and Enter toggle pause, and pausing also pauses the barrage and
	 * shows the controller. Up, Down and Menu open the tools. Left walks the panels from parts (0)
	 * to exercises (1), clarity (2) and barrage (3), skipping barrage when the channel disables
	 * it; Right walks back. Left on barrage and Right on parts are consumed without effect. With
	 * no panel open, Left and Right first show the controller; once it is showing they return
	 * false, so the key falls through to default handling.
	 */
	public final boolean handleKey(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (videoView.isPlaying()) {
				videoView.pause();
				pauseDanmaku();
				showMediaController();
			} else {
				videoView.start();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_MENU:
			toggleToolsPanel();
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			switch(panelState){
			case -1:
				if (mediaController.isShowing()) {
					return false;
				}
				showMediaController();
				break;
			case 0:
				showExercisePanel();
				break;
			case 1:
				showClarityPanel();
				break;
			case 2:
				if(!DeviceChannel.isDisabled()) {
					showBarragePanel();
				}
				break;
			}
			return true;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			switch(panelState){
			case -1:
				if (mediaController.isShowing()) {
					return false;
				}
				showMediaController();
				break;
			case 1:
				showPartPanel();
				break;
			case 2:
				showExercisePanel();
				break;
			case 3:
				showClarityPanel();
				break;
			}
			return true;
		}
		}
		return false;
	}


	/**
	 * An answer value of 0 means correct; a missing map or a missing entry leaves the row
	 * unchecked.
	 */
	public boolean isExerciseCorrect(String exerciseId) {
		if(exerciseAnswers == null) {
			return false;
		}
		Integer value = exerciseAnswers.get(exerciseId);
		return value != null && value == 0;
	}

	/**
	 * Works in three stages. First the gate: an unpaid course with a non-free part, or a part that
	 * needs login, is remembered in currentVideoId and pendingPartIndex. Without login,
	 * LoginActivity opens and the player closes. A non-test, unpaid, non-free part starts the
	 * purchase instead. Second, a stale request is reset. Third, the request state decides whether
	 * to send requests or play at once. Returns false only when the gate stops playback or when
	 * course data is missing.
	 */
	public boolean playPart(String episodeId, int partIndex) {
		if ((course != null && course.mBean.data.info.has_pay == 0 && course.mBean.data.video_list.get(partIndex).if_free == 0) || (course != null && course.mBean.data.video_list.get(partIndex).need_login == 1)) {
			currentVideoId = episodeId;
			pendingPartIndex = partIndex;
			if(!checkLogin()) {
				finishAfterStop();
				return false;
			}
			if(!course.mBean.data.info.is_test &&	course.mBean.data.info.has_pay == 0 && course.mBean.data.video_list.get(partIndex).if_free==0) {
				checkLoginAndBuy();
				return false;
			}
		}

		// A request made for another episode or part is reset before the state checks below, so
		// its earlier result is not played for this part.
		if(course != null && course.mBean != null && (!course.mBean.data.info.tvid.equals(urlRequest.mEpisodeId)
				|| course != null && !course.mBean.data.video_list.get(partIndex).video_id.equals(urlRequest.mPartId))) {
			urlRequest.reset();
		}

		// In the lazy state the URL and exercise requests are both sent for this part; playback
		// starts later, when urlResultListener posts loadUrlTask.
		if(urlRequest.isLazy()) {
			if(course != null &&course.mBean != null) {
				urlRequest.setParameter(course.mBean.data.info.tvid, course.mBean.data.video_list.get(partIndex).video_id);
				urlRequest.request();
				exerciseRequest.setParams(course.mBean.data.info.tvid, course.mBean.data.video_list.get(partIndex).video_id);
				exerciseRequest.request();
				refreshExercise();
				return true;
			}else {
				return false;
			}
		}else if(urlRequest.isNew()) {
			// A request that already has results plays at once. getUrl returns a pair whose first
			// element is the clarity key and whose second is the address, as playVideo(url[1],
			// url[0]) shows.
			setVideoClarities(urlRequest.getClarities(CoursePlayerActivity.this));
			String[] url = urlRequest.getUrl(episodeId);
			if(url != null) {
				playVideo(url[1], url[0]);
			}
		}
		return true;
	}


	/**
	 * Part name for the parts list rows, falling back to the course name when the part has none.
	 */
	public String getPartName(int index) {
		if (course == null || course.mBean== null) {
			return null;
		}
		String name = course.mBean.data.video_list.get(index).name;
		if (name == null) {
			name = course.mBean.data.info.name;
		}
		return name;
	}

	public final void recycleQrCode() {
		ViewRecycler.recycleView(qrCode);
	}
	public void onGuideDone(boolean shownDlg){
	}
	/**
	 * Back first closes an open panel together with the tool bar, then the controller; only when
	 * neither is open does onBackPressed's exit check run.
	 */
	public boolean handleBackKey (){
		if(panelState != -1) {
			hideControlTools();
			return true;
		}else if(mediaController.isShowing()) {
			hideMediaController();
			return true;
		}else {
			return false;
		}
	}
	public String getCurrentClarity() {
		return PrefsStore.getInstance().getClarity();
	}
	/**
	 * Zero until exerciseRequest has results, so until then the exercise list holds only the
	 * toggle row.
	 */
	public int getExerciseCount() {
		return exerciseRequest.isNew() ? exerciseRequest.mBean.list.size() : 0;
	}
	public StructExercise getExercise() {
		return exerciseRequest;
	}
	public int getPartCount() {
		if(course != null && course.mBean != null) {
			return course.mBean.data.video_list.size();
		}else {
			return 0;
		}
	}


	/**
	 * A new StructLogin decides whether login is needed; if it is, LoginActivity is started with
	 * request code 1 (the guide uses 0) and false is returned.
	 */
	public final boolean checkLogin() {
		StructLogin login = new StructLogin();
		if(login.needLogin()) {
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
			return false;
		}
		return true;
	}

	/**
	 * Acts only when the barrage panel is open. The panel slides up by its own measured height so
	 * it sits just above its top edge, and it drops focus so the D-pad cannot land on it while
	 * hidden.
	 */
	public final void hideBarragePanel() {
		if(panelState != 3) {
			return;
		}
		panelState= -1;
		barrageSwitch.clearFocus();
		barrageSwitch.setFocusable(false);
		barrageList.animate().cancel();
		barrageList.animate().translationY(-barrageList.getMeasuredHeight()).start();
	}

	/**
	 * Same as the other hide methods, for state 2; it also clears the tool's selected mark.
	 */
	public final void hideClarityPanel() {
		if(panelState != 2) {
			return;
		}
		panelState= -1;
		clarityList.clearFocus();
		clarityList.setFocusable(false);
		clarityTool.setSelected(false);
		clarityList.animate().cancel();
		clarityList.animate().translationY(-clarityList.getMeasuredHeight()).start();
	}

	public final void hideMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
		}
	}

	/**
	 * Same pattern for state 1, the exercise panel.
	 */
	public final void hideExercisePanel() {
		if(panelState != 1) {
			return;
		}
		panelState= -1;
		exerciseList.clearFocus();
		exerciseList.setFocusable(false);
		exerciseTool.setSelected(false);
		exerciseList.animate().cancel();
		exerciseList.animate().translationY(-exerciseList.getMeasuredHeight()).start();
	}

	/**
	 * Same pattern for state 0, the parts panel.
	 */
	public final void hidePartPanel() {
		if(panelState != 0) {
			return;
		}
		panelState= -1;
		partList.clearFocus();
		partList.setFocusable(false);
		partTool.setSelected(false);
		partList.animate().cancel();
		partList.animate().translationY(-partList.getMeasuredHeight()).start();
	}

	/**
	 * Reverses showControlTools: the seek bar gets focus back, whichever panel is open is closed,
	 * and the bar slides up by its measured height.
	 */
	public final void hideControlTools() {
		if(!controlsShown) {
			return;
		}
		controlsShown = false;
		mediaController.setSeekFocusable(true);
		hideClarityPanel();
		hideBarragePanel();
		hidePartPanel();
		hideExercisePanel();
		panelState= -1;
		controlTools.animate().cancel();
		controlTools.animate().translationY(-controlTools.getMeasuredHeight()).start();
	}

	/**
	 * Removing the task before posting keeps only one pending, so each call restarts the 10-second
	 * countdown instead of adding another.
	 */
	public final void scheduleAutoHide() {
		controlTools.removeCallbacks(autoHideTask);
		controlTools.postDelayed(autoHideTask, 10000);
	}

	public Runnable autoHideTask = new Runnable() {

		@Override
		public void run() {
			hideControlTools();
		}
	};

	/**
	 * A back press that no panel uses needs a second press within 2000 ms to exit. Presses at
	 * 10000 and 11500 exit; presses 2500 apart only show the toast again. Because
	 * lastBackPressTime starts at 0, the first press always shows the toast.
	 */
	@Override
	public void onBackPressed() {
		if(handleBackKey()) return;
		long now = System.currentTimeMillis();
		if (now - lastBackPressTime > 2000) {
			lastBackPressTime = now;
			Toast.makeText(this, R.string.player_press_again,
					Toast.LENGTH_SHORT).show();
		} else {
			stopPlayback();
			super.onBackPressed();
		}
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_courseplayer);
		// Barrage is on unless the device channel disables it; initViews and the prepared listener
		// read this flag.
		danmakuEnabled = !DeviceChannel.isDisabled();
		clarityNames = StructUrl.getClarityMap(this);
		new LoadingDialog();
		// "data" carries the course, "index" the starting part and "seek" the start offset for
		// playVideo.
		course = (StructCourse) getIntent().getSerializableExtra("data");
		currentPart = getIntent().getIntExtra("index",0);//段落
		seekPosition = getIntent().getIntExtra("seek", 0);
		payManager.register(this, payListener);
		// This runs before initViews, so the views are still null at this point, which is why
		// finishAfterStop checks videoView.
		playPart(PrefsStore.getInstance().getClarity(), currentPart);
		urlRequest.addOnResultListener(urlResultListener);
		exerciseRequest.addOnResultListener(urlResultListener);
		if(course != null) {
			course.addOnResultListener(courseResultListener);
		}

		// The guide is shown once: it is flagged as shown as soon as it is launched.
		if(PrefsStore.getInstance().shouldShowPlayerGuide()) {
			startActivityForResult(new Intent(this, PlayerGuideActivity.class), 0);
			PrefsStore.getInstance().markPlayerGuideShown();
		}else {
			onGuideDone(true);
		}
		initViews();
	}

	/**
	 * Releases the payment manager, the QR code, any pending loadUrlTask and the player. The
	 * danmaku callback and the receiver are released only when the danmaku view was set up, which
	 * is also the only case in which initViews registers the receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		payManager.release();
		recycleQrCode();
		handler.removeCallbacks(loadUrlTask);
		stopPlayback();
		if (danmakuView == null) {
			return;
		}
		danmakuView.setCallback(null);
		if (danmakuView != null) {
			danmakuView.release();
		}
		unregisterReceiver(receiver);
	}

	/**
	 * Keys are handled on release; any key handleKey does not use goes to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(handleKey(keyCode, event)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Returns early when the views are not bound. Otherwise it marks the tools closed, takes focus
	 * from the lists and the switch, and moves the bar above its top edge.
	 */
	public final void resetPanels() {
		if(mediaController == null) {
			return;
		}
		controlsShown = false;
		clarityList.clearFocus();
		clarityList.setFocusable(false);
		partList.clearFocus();
		partList.setFocusable(false);
		barrageSwitch.clearFocus();
		barrageSwitch.setFocusable(false);
		controlTools.setTranslationY(-controlTools.getMeasuredHeight());
	}

	/**
	 * Binds the views and attaches the adapters and item listener built earlier. The player
	 * listeners advance parts and start barrage loading. Barrage set-up happens last and is
	 * skipped entirely when the channel disables it.
	 */
	public void initViews() {
		videoView = (VideoView) findViewById(R.id.videoView);
		mediaController = (MediaController) findViewById(R.id.controller);
		videoView.setMediaController(mediaController);
		exerciseList = (ListView) findViewById(R.id.list_exercise);
		barrageList = findViewById(R.id.list_barrage);
		clarityList = (ListView) findViewById(R.id.list_clarity);
		partList = (ListView) findViewById(R.id.list_parts);
		exerciseList.setAdapter(exerciseAdapter);
		clarityList.setAdapter(clarityAdapter);
		partList.setAdapter(partAdapter);
		exerciseList.setOnItemClickListener(itemClickListener);
		clarityList.setOnItemClickListener(itemClickListener);
		partList.setOnItemClickListener(itemClickListener);
		controlTools = (LinearLayout) findViewById(R.id.control_tools);
		// Panel heights are not known until measured, so hiding the panels waits for the first
		// layout.
		controlTools.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		mediaController.postDelayed(new Runnable() {

			@Override
			public void run() {
			}
		}, 500);
		TextView barrageText = (TextView) findViewById(R.id.tools_barrage);
		TextView clarityText = (TextView) findViewById(R.id.tools_clarity);
		TextView exerciseText = (TextView) findViewById(R.id.tools_exercise);
		TextView partText = (TextView) findViewById(R.id.tools_select_part);
		clarityTool = (TextView) findViewById(R.id.tools_clarity);
		partTool = (TextView) findViewById(R.id.tools_select_part);
		barrageTool = (TextView) findViewById(R.id.tools_barrage);
		exerciseTool = (TextView) findViewById(R.id.tools_exercise);
		barrageSwitch = (CheckedTextView) findViewById(R.id.barrage_switch);		qrCode = (ImageView) findViewById(R.id.qr_code);
		// The lists stay unfocusable until their panel opens, so the D-pad cannot enter a hidden
		// list.
		clarityList.setFocusable(false);
		partList.setFocusable(false);
		exerciseList.setFocusable(false);

		// Advances to the next part or closes the player. With 3 parts, finishing index 2 makes
		// currentPart 3, which equals the count, so the activity finishes.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (++currentPart < getPartCount()) {
					playPart(PrefsStore.getInstance().getClarity(), currentPart);
				} else {
					finish();
				}
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		// The duration is only known once the player is prepared, so the barrage request is made
		// here.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (danmakuEnabled) {
					requestBarrage(currentPart, videoView.getDuration());
				}
			}
		});

		updateLayout();
		initQrCode();

		if(!danmakuEnabled) {
			return;
		}
		danmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
		danmakuView.setClickable(false);
		master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3.0f);
		if (danmakuView != null) {
			// Starts drawing as soon as the view is ready, then pauses at once when danmakuPending
			// is set, so comments do not scroll over a stopped video.
			danmakuView.setCallback(new master.flame.danmaku.controller.DrawHandler.Callback() {
				@Override
				public void prepared() {
					danmakuView.start();
					if (danmakuPending) {
						danmakuView.pause();
					}
				}

				@Override
				public void updateTimer(master.flame.danmaku.danmaku.model.DanmakuTimer timer) {
				}
			});
			danmakuView.showFPS(false);
			danmakuView.enableDanmakuDrawingCache(true);
			// Initial visibility follows the saved barrage preference.
			if(PrefsStore.getInstance().isBarrageEnabled()) {
				danmakuView.show();
			} else {
				danmakuView.hide();
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
			// On the send action, the text is posted to the server with the current playback
			// position and added locally 200 ms ahead of the danmaku clock, so it appears right
			// away. Nothing happens before danmakuParser is loaded. The text size follows screen
			// density: 2.0 gives (2.0 - 0.6) * 64 = 89.6.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE")) {
						String content = intent.getStringExtra("barrage");
						StructCourse course = CoursePlayerActivity.this.course;
						AppLog.verbose("DanmakuFragmentPlayer", "begin send barrage, mParser="+(danmakuParser==null?"null":"true"));
						if (course != null && course.mBean != null) {
							if (danmakuParser == null) {
								return;
							}
							StructAddBarrage request = new StructAddBarrage();
							request.setContent(course.mBean.data.video_list
									.get(currentPart).video_id, content, videoView.getCurrentPosition());
							request.request();
							AppLog.verbose("DanmakuFragmentPlayer", "send barrage");
							master.flame.danmaku.danmaku.model.BaseDanmaku danmaku = master.flame.danmaku.danmaku.parser.DanmakuFactory.createDanmaku(master.flame.danmaku.danmaku.model.BaseDanmaku.TYPE_SCROLL_RL);
							danmaku.text = content;
							danmaku.time = danmakuView.getCurrentTime() + 200;
							danmaku.textSize = (danmakuParser.getDisplayer().getDensity() - 0.6f) * 64.0f;
							danmaku.textColor = Color.WHITE;
							danmaku.textShadowColor = -1874688;
							danmakuView.addDanmaku(danmaku);
						}
					}
				}
			};
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Splits the screen width into sixths. At 1920 pixels a column is 320: clarity and barrage
	 * tools get 320 each, exercises 640 and parts 1920 - 1280 = 640. The lists start at 320 for
	 * clarity, 640 for exercises and 1280 for parts, with barrage at 0. Without barrage, clarity,
	 * exercises and parts are 640 each, with the clarity list at 0. The switch is checked when
	 * barrage is off, and its label is then the player_barrage_on string.
	 */
	public final void updateLayout() {
		boolean hideBarrage = DeviceChannel.isDisabled();
		barrageTool.setVisibility(hideBarrage? View.GONE : View.VISIBLE);
		barrageList.setVisibility(hideBarrage? View.GONE : View.VISIBLE);
		boolean barrageOff = !PrefsStore.getInstance().isBarrageEnabled() || hideBarrage;
		barrageSwitch.setChecked(barrageOff);
		barrageSwitch.setText(barrageOff? R.string.player_barrage_on : R.string.player_barrage_off);
		barrageSwitch.setOnClickListener(barrageSwitchListener);
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(metrics);
		int desiredColWidth = metrics.widthPixels / 6;
		qrCode.getLayoutParams().height = desiredColWidth - getResources().getDimensionPixelSize(R.dimen.gap_normal)*2;
		if (!hideBarrage) {
			clarityTool.getLayoutParams().width = desiredColWidth;
			barrageTool.getLayoutParams().width = desiredColWidth;
			exerciseTool.getLayoutParams().width = desiredColWidth *2;
			partTool.getLayoutParams().width = metrics.widthPixels -desiredColWidth*4;
			clarityList.getLayoutParams().width = desiredColWidth;
			barrageList.getLayoutParams().width = desiredColWidth;
			exerciseList.getLayoutParams().width = desiredColWidth *2;
			partList.getLayoutParams().width = desiredColWidth *2;
			partTool.getLayoutParams().width = metrics.widthPixels -desiredColWidth*4;
			clarityList.setTranslationX(desiredColWidth);
			exerciseList.setTranslationX(desiredColWidth*2);
			partList.setTranslationX(desiredColWidth *4);
		} else {
			clarityTool.getLayoutParams().width = desiredColWidth *2;
			exerciseTool.getLayoutParams().width = desiredColWidth *2;
			partTool.getLayoutParams().width = metrics.widthPixels -desiredColWidth*4;
			clarityList.getLayoutParams().width = desiredColWidth * 2;
			exerciseList.getLayoutParams().width = desiredColWidth * 2;
			partList.getLayoutParams().width = desiredColWidth * 2;
			partTool.getLayoutParams().width = metrics.widthPixels -desiredColWidth*4;
			exerciseList.setTranslationX(desiredColWidth*2);
			partList.setTranslationX(desiredColWidth *4);
		}
	}


	/**
	 * Flips the stored preference. The checked state takes the old value, so checked again means
	 * barrage is now off, matching updateLayout, and the view is shown or hidden to match.
	 */
	public View.OnClickListener barrageSwitchListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v != barrageSwitch) {
				return;
			}
			hideControlTools();
			boolean barrageOpened = PrefsStore.getInstance().isBarrageEnabled();
			PrefsStore.getInstance().setBarrageStatus(!barrageOpened);
			barrageSwitch.setChecked(barrageOpened);
			barrageSwitch.setText(barrageOpened ? R.string.player_barrage_on : R.string.player_barrage_off);
			setDanmakuVisible(!barrageOpened);
		}
	};

	/**
	 * One listener serves all three lists and chooses by parent. A parts row plays that part. A
	 * clarity row stores the new clarity, saves the current position for this part only while the
	 * video is playing, and replays the same part, so playVideo seeks back to it. Exercise row 0
	 * toggles the setting; any other row opens the question at position - 1.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			if(parent == partList) {
				hideControlTools();
				currentPart = position;
				playPart(PrefsStore.getInstance().getClarity(), position);
				partAdapter.notifyDataSetChanged();
			} else if(parent == clarityList) {
				hideControlTools();
				PrefsStore.getInstance().setClarity(clarities.get(position));
				if (clarityTool != null) {
					clarityTool.setText(clarityNames.get(PrefsStore.getInstance().getClarity()));
				}
				playedPositions.clear();
				if (videoView.isPlaying()) {
					playedPositions.put(currentPart, videoView.getCurrentPosition());
				}
				playPart(PrefsStore.getInstance().getClarity(), currentPart);
			} else if(parent == exerciseList) {
				hideControlTools();
				if(position == 0) {
					// A negative status means the user never chose, so the config's open_exercise
					// value decides when the config is loaded. The flipped value is stored as 1 or
					// 0: status -1 with open_exercise 1 reads as on and stores 0. With no config
					// loaded, status -1 reads as off and stores 1.
					int status = PrefsStore.getInstance().getExerciseStatus();
					StructConfig config = StructCache.getInstance().getConfig();
					boolean statusBool;
					if(status < 0 && config.isNew()) {
						statusBool = config.mBean.info.andriod.open_exercise > 0;
					}else {
						statusBool = status > 0;
					}
					PrefsStore.getInstance().setExerciseStatus(!statusBool ? 1 : 0);
					exerciseAdapter.notifyDataSetChanged();
				}else {
					showExerciseDialog(position - 1, false);
				}
			}
		}
	};

	/**
	 * Shared by the URL, free purchase, exercise and barrage requests, which are told apart by
	 * identity or type. URL success posts loadUrlTask after 1000 ms; URL failure resets the
	 * request and closes the player. A free purchase marks the course paid and repeats the held
	 * part. The barrage listener removes itself after preparing, since requestBarrage creates a
	 * new request each time.
	 */
	public RequestStruct.OnResultListener urlResultListener  = new RequestStruct.OnResultListener() {
		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode code, String reason) {
			if(request == urlRequest) {
				if(code == RequestStruct.ResultCode.Success) {
					handler.postDelayed(loadUrlTask, 1000);
				}else{
					urlRequest.reset();
					finish();
				}
			} else if(request instanceof StructBuy && code == RequestStruct.ResultCode.Success){
				markPaid(AnalyticsEvents.PayType.ByZero);
				playPart(currentVideoId, pendingPartIndex);
			} else if(request == exerciseRequest) {
				// Answers are looked up with urlRequest's ids, which playPart set for the same
				// part as exerciseRequest.
				exerciseAnswers = ExerciseDao.getInstance(CoursePlayerActivity.this).queryAnswers(urlRequest.mEpisodeId, urlRequest.mPartId);
				refreshExercise();
			}else if(request instanceof StructBarrage) {
				prepareDanmaku((StructBarrage) request);
				request.removeOnResultListener(this);
			}
		}
	};

	/**
	 * Each exercise time is multiplied by 1000 for the seek-bar markers, so "30" becomes 30000.
	 * Nothing happens until exercises are loaded and playback has moved past 0.
	 */
	public final void updatePoints() {
		StructExercise exercise = getExercise();
		if(exercise.isNew() && videoView.getCurrentPosition() > 0) {
			int[] points = new int[exercise.mBean.list.size()];
			for(int i = 0; i < exercise.mBean.list.size(); i ++) {
				points[i] = Integer.valueOf(exercise.mBean.list.get(i).time)* 1000;
			}
			mediaController.setPoints(points);
		}
	}

	/**
	 * Refreshes the seek-bar markers and the exercise rows after answers or exercises change.
	 */
	public void refreshExercise() {
		updatePoints();
		exerciseAdapter.notifyDataSetChanged();
	}

	/**
	 * Restarts only a paused video, so dismissing a dialog does not restart a stopped one.
	 */
	public void resumePlayer() {
		if (videoView.isPaused()) {
			videoView.start();
		}
	}

	/**
	 * Closes the player when playPart cannot go on without login.
	 */
	public void finishAfterStop() {
		// the views do not exist yet when this runs from onCreate
		if (videoView != null && !videoView.isPlaying() && !videoView.isPaused()) {
			videoView.stopVideo();
		}
		finish();
	}
	/**
	 * Builds a new loader from the barrage result and prepares the view with it. If the video is
	 * not playing, or the controller is still preparing, the comments are marked pending so the
	 * prepared callback pauses them, and they are paused now if the view is already prepared.
	 */
	public void prepareDanmaku(StructBarrage request) {
		danmakuParser = new BarrageLoader();
		danmakuParser.load(new BarrageParserSource(request));
		danmakuView.prepare(danmakuParser);
		if(!videoView.isPlaying() || mediaController.isPreparing()) {
			danmakuPending = true;
			if(danmakuView.isPrepared()) {
				danmakuView.pause();
			}
		}
	}

	/**
	 * Redraws the parts list, for example after the course details load.
	 */
	public void resetPlayList(int partIndex) {
		partAdapter.notifyDataSetChanged();
	}

	/**
	 * The pending flag is set even before the view is prepared, so the prepared callback pauses
	 * the comments later.
	 */
	public void pauseDanmaku() {
		if (danmakuParser == null) {
			return;
		}
		if (danmakuView == null) {
			return;
		}
		if(danmakuView.isPrepared()) {
			danmakuView.pause();
		}
		danmakuPending = true;
	}

	public void setEnableShare(boolean enabled) {
	}

	/**
	 * Replaces the clarity keys and redraws the clarity list.
	 */
	public void setVideoClarities(List<String> clarities) {
		this.clarities = clarities;
		clarityAdapter.notifyDataSetChanged();
	}

	/**
	 * Pauses only a video that is running, so it is not paused twice.
	 */
	public void pausePlayerIfPlaying() {
		if (videoView.isPlaying() && !videoView.isPaused()) {
			videoView.pause();
		}
	}

	/**
	 * Starts the purchase only when no login is needed; otherwise LoginActivity opens.
	 */
	public final void checkLoginAndBuy() {
		if(checkLogin()) {
			buyCourse();
		}
	}

	/**
	 * Builds the tasks, the layout listener and the adapters before onCreate runs, so initViews
	 * can attach them.
	 */
	public CoursePlayerActivity() {
		loadUrlTask = new Runnable() {

			@Override
			public void run() {
				// Refreshes the clarity list and plays the address for the saved clarity, when
				// urlRequest has one.
				setVideoClarities(urlRequest.getClarities(CoursePlayerActivity.this));
				String[] url = urlRequest.getUrl(getCurrentClarity());
				AppLog.debug("tag", "xxxx");
				if(url != null) {
					playVideo(url[1], url[0]);
				}
			}
		};

		new PayCallback() {
			@Override
			public void onCancel(String msg) {
				finish();
				if (msg != null) {
					Toast.makeText(CoursePlayerActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onPaySuccess(StructQueryOrder queryAnswer, AnalyticsEvents.PayType type) {
				markPaid(type);
				playPart(currentVideoId, pendingPartIndex);
			}
		};

		// hides the tool panels once the first layout has measured them
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!layoutReady) {
					// Removing the listener on the first pass stops later layout passes from
					// moving the panels again.
					controlTools.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					clarityList.setTranslationY(-clarityList.getMeasuredHeight());
					partList.setTranslationY(-partList.getMeasuredHeight());
					barrageList.setTranslationY(-barrageList.getMeasuredHeight());
					exerciseList.setTranslationY(-exerciseList.getMeasuredHeight());
					resetPanels();
					hideMediaController();
					layoutReady = true;
				}
			}
		};

		// Rows come from clarities and are labelled through clarityNames; the checked row follows
		// the list's checked position.
		clarityAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return clarities == null ? 0 :clarities.size();
			}

			@Override
			public Object getItem(int position) {
				return clarities.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_clarity, parent, false);
				}
				String clarity = (String) getItem(position);
				CheckedTextView ctv = ((CheckedTextView)convertView.findViewById(R.id.text));
				ctv.setText(clarityNames.get(clarity));
				ctv.setChecked(position == clarityList.getCheckedItemPosition());
				return convertView;
			}

		};

		// Rows are numbered from 1, so index 0 named "Intro" shows "1 Intro".
		partAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return getPartCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if(convertView == null) {
					convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_select_part, parent, false);
				}
				CheckedTextView ctv = ((CheckedTextView)convertView.findViewById(R.id.text));
				ctv.setText((position + 1)+" "+getPartName(position));
				ctv.setChecked(position == partList.getCheckedItemPosition());

				return convertView;
			}

		};

		// Position 0 is the on/off toggle, so the count is the number of exercises plus one and
		// question rows are offset by one. Two view types keep a recycled toggle view from being
		// reused as a question row.
		exerciseAdapter = new BaseAdapter() {
			@Override

			public int getCount() {
				return getExerciseCount() + 1;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public int getViewTypeCount() {
				return 2;
			}
			@Override
			public int getItemViewType(int position) {
				return position == 0 ? 0 : 1;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(getItemViewType(position) == 0) {
					if(convertView == null) {
						convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_exercise_onoff, parent, false);
					}
					TextView text = (TextView) convertView.findViewById(R.id.text);
					boolean statusBool;
					// The setting is resolved the same way as in the click listener; the label
					// offers the opposite action, player_exercise_off while exercises are on.
					int status = PrefsStore.getInstance().getExerciseStatus();
					StructConfig config = StructCache.getInstance().getConfig();
					if(status < 0 && config.isNew()) {
						statusBool = config.mBean.info.andriod.open_exercise > 0;
					}else {
						statusBool = status > 0;
					}
					text.setText(statusBool ? R.string.player_exercise_off : R.string.player_exercise_on);
				} else {
					if(convertView == null) {
						convertView = LayoutInflater.from(CoursePlayerActivity.this).inflate(R.layout.item_player_exercise, parent, false);
					}
					CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.text);
					StructExercise exercise = getExercise();
					if(exercise.isNew()) {
						text.setText(exercise.mBean.list.get(position- 1).question);
						text.setChecked(
								isExerciseCorrect(exercise.mBean.list.get(position - 1).id)
								);
					}
				}
				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
		};
	}

	/**
	 * Drops the previous QR image before HttpServer draws a new one into qrCode.
	 */
	public void initQrCode() {
		recycleQrCode();
		HttpServer.showQrCode(this, qrCode);
	}

	/**
	 * When the course details load, an unpaid course repeats the held part through playPart's
	 * gate, while a paid one only redraws the parts list. A failed load closes the player.
	 */
	public RequestStruct.OnResultListener courseResultListener = new RequestStruct.OnResultListener() {

		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode code, String reason) {
			if(code == RequestStruct.ResultCode.Success) {
				if(course.mBean.data.info.has_pay == 0) {
					playPart(currentVideoId, pendingPartIndex);
				} else {
					resetPlayList(currentPart);
				}
			} else {
				finish();
			}
		}
	};
}
