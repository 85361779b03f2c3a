/*
 * Plays the parts of a course passed in the intent, gating each part behind login and payment
 * before fetching its stream address. The player calls requestPart for a part; a gated part is
 * parked in pendingKey/pendingIndex while login, a free StructBuy or a PayManager payment runs,
 * and their success paths either retry requestPart or rebuild the playlist. Once a part is
 * allowed, urlRequest and exerciseRequest are fired together: requestListener hands the resolved
 * address to addItem one second later and loads per-part flags from ExerciseDao into freeFlags.
 * Play, progress and end callbacks report hits, play time and analytics, and until exitPlayer sets
 * lastPlayedIndex they write the watch point back into the course returned through setResult.
 * Listeners are attached in onCreate and detached in onDestroy.
 */
package tv.galsania.edu.art.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import app.analytics2.AnalyticsEvents;
import app.danmaku.DanmakuFragmentPlayer;
import app.danmaku.PlayerActivity;
import app.danmaku.PlayerFragment;
import app.db.ExerciseDao;
import app.dialog.LoadingDialog;
import app.list.RequestStruct;
import app.support.DeviceChannel;
import app.support.PrefsStore;

import app.pay.PayManager;

import java.util.Map;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructAddPlayHit;
import tv.galsania.edu.art.struct.impl.StructAddPlayTime;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructUrl;

public class CoursePlayerActivity extends PlayerActivity {

	/**
	 * Course received as the "data" extra; it is re-requested after login and handed back to the
	 * caller with updated watch progress.
	 */
	public StructCourse course;
	/**
	 * Resolves the stream address and clarities for one episode and part pair; it is reset
	 * whenever a different part is requested and when the player exits.
	 */
	public StructUrl urlRequest = new StructUrl();
	/**
	 * Loads the exercise list for the current part; any result it delivers also reloads freeFlags.
	 */
	public StructExercise exerciseRequest = new StructExercise();

	// current start index
	public int startIndex = 0;
	/**
	 * Stays -1 until exitPlayer runs; while it is -1, onPartEnd records the watch point and
	 * getInitialPart uses partIndex.
	 */
	public int lastPlayedIndex = -1;
	// the watcher count is raised once, for the first part played
	public boolean watcherCounted;

	// initial part index and seek position from the intent
	public int partIndex;
	/**
	 * getStartPosition reads this once for partIndex and then clears it to 0.
	 */
	public int seekPosition;

	// handler
	public Handler handler = new Handler();
	// payment
	public PayManager payManager = PayManager.getInstance();
	/**
	 * On failure the player closes and shows any message; on success the course is marked paid and
	 * the parked part is retried.
	 */
	public PayManager.OnPayListener payListener = new PayManager.OnPayListener() {
		@Override
		public void onPayFail(String message) {
			finish();
			if (message != null) {
				Toast.makeText(CoursePlayerActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onPaySuccess(PayManager.PayInfo info) {
			markPaid();
			requestPart(pendingKey, pendingIndex);
		}
	};

	// pending request key and index
	public String pendingKey;
	/**
	 * Holds the part parked by requestPart while login or payment is outstanding; the pay, buy and
	 * course-reload success paths replay it.
	 */
	public int pendingIndex;
	/**
	 * Shared by urlRequest, exerciseRequest and free StructBuy requests, and it tells them apart
	 * by the identity or type of the finished request.
	 */
	public RequestStruct.OnResultListener requestListener = new RequestStruct.OnResultListener() {
		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode resultcode, String status) {
			if (request == urlRequest) {
				if (resultcode == RequestStruct.ResultCode.Success) {
					// urlRunnable reads the address one second later; onDestroy clears the
					// handler, so a pending run cannot fire after teardown.
					handler.postDelayed(urlRunnable, 1000);
				} else {
					urlRequest.reset();

					// exit
					handleExit();
				}
			} else if (request instanceof StructBuy) {
				if (resultcode == RequestStruct.ResultCode.Success) {
					markPaid();
					requestPart(pendingKey, pendingIndex);
				}
			} else if (request == exerciseRequest) {
				// Runs for any result code, including failures; the flags are keyed by the ids on
				// urlRequest, which requestPart sets from the same part as exerciseRequest.
				freeFlags = ExerciseDao.getInstance(CoursePlayerActivity.this).queryAnswers(urlRequest.mEpisodeId, urlRequest.mPartId);
				playerFragment.refreshExercises();
			}
		}
	};
	// save free flags
	public Map<String, Integer> freeFlags;
	/**
	 * Works like requestPart's non-lazy branch, but asks for the address matching getPlayUrl()
	 * instead of a caller key; addItem gets element 1 of the pair first, then element 0.
	 */
	public Runnable urlRunnable = new Runnable() {
		@Override
		public void run() {
			setClarities(urlRequest.getClarities(CoursePlayerActivity.this));
			String[] url = urlRequest.getUrl(getPlayUrl());
			if (url != null) {
				addItem(url[1], url[0]);
			}
		}
	};
	/**
	 * Handles the course reload that follows a successful login: an unpaid course retries the
	 * parked part, which now goes on to the purchase step, a paid course rebuilds the playlist
	 * from partIndex, and a failed reload closes the player.
	 */
	public RequestStruct.OnResultListener courseListener = new RequestStruct.OnResultListener() {
		@Override
		public void onResult(RequestStruct request, RequestStruct.ResultCode resultcode, String status) {
			if (resultcode == RequestStruct.ResultCode.Success) {
				if (course.mBean.data.info.has_pay == 0) {
					// not paid yet, retry the pending part
					requestPart(pendingKey, pendingIndex);
				} else {
					resetPlayList(partIndex);
				}
			} else {
				finish();
			}
		}
	};

	@Override
	public PlayerFragment createFragment() {
		// Uses the plain PlayerFragment when the DeviceChannel check is true and the danmaku
		// fragment otherwise.
		return DeviceChannel.isXiaomi() ? new PlayerFragment() : new DanmakuFragmentPlayer();
	}

	@Override
	public String getPartTitle(int index) {
		if (course != null && course.mBean != null) {
			String partName = course.mBean.data.video_list.get(index).name;
			// Joins the course name and part name with a hyphen, so "A" and "B" give "A-B"; a null
			// part name gives just "A".
			return course.mBean.data.info.name + (partName == null ? "" : "-" + partName);
		}
		return null;
	}

	@Override
	public void onPartPlay(int index, int duration) {
		if (course != null && course.mBean != null) {
			// add play hit
			new StructAddPlayHit(course.mBean.data.info.tvid).request();

			// add watcher count if first play now
			if (lastPlayedIndex == -1 && !watcherCounted) {
				// Throws NumberFormatException if watchers is not an integer string.
				// lastPlayedIndex only changes in exitPlayer, so watcherCounted keeps later parts
				// from counting again.
				watcherCounted = true;
				int count = Integer.valueOf(course.mBean.data.info.watchers) + 1;
				// Stored back as a string, so "41" becomes "42", and the course passed to
				// setResult carries the new count.
				course.mBean.data.info.watchers = String.valueOf(count);
			}
			// analytics: part play begin
			StructCourse.StructBean.DataBean.VideoBean part = course.mBean.data.video_list.get(index);
			StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
			AnalyticsEvents.onStartPlayCoursePart(CoursePlayerActivity.this, info.tvid, info.name, part.video_id, part.name, index);
			Log.v("CoursePlayerActivityNew", "start play course part");
		}
	}

	@Override
	public void onProgressReport(int index, int duration, int position, int ticks) {
		if (course != null && course.mBean != null) {
			// add play time
			StructCourse.StructBean.DataBean data = course.mBean.data;
			// Sends one request per progress report, carrying the duration, position and tick
			// count just as the player reports them.
			new StructAddPlayTime(data.info.tvid, data.video_list.get(index).video_id, duration, position, ticks).request();
		}
	}

	@Override
	public void onPartEnd(int index, int position, int duration, int elapsed, int stalled) {
		if (course != null && course.mBean != null) {
			// first play, set last watching point
			if (lastPlayedIndex == -1) {
				// Recorded only before exitPlayer sets lastPlayedIndex; the caller receives the
				// updated course as the RESULT_OK data.
				course.mBean.data.video_list.get(index).learn_progress = position;
				course.mBean.data.info.last_watch_info.vid = course.mBean.data.video_list.get(index).video_id;
				// In seconds, the unit CourseActivity resumes from.
				course.mBean.data.info.last_watch_info.timesec = position;

				Intent intent = new Intent();
				intent.putExtra("data", course);
				setResult(RESULT_OK, intent);
			}
			// analytics: play end
			StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
			// The reported play time is elapsed minus stalled, clamped at zero: 120 and 30 give
			// 90, while 10 and 20 give 0.
			AnalyticsEvents.onEndPlayCoursePart(CoursePlayerActivity.this, info.tvid, info.name, course.mBean.data.video_list
					.get(index).video_id, course.mBean.data.video_list.get(index).name, index, Math.max(0, elapsed - stalled));
			Log.v("CoursePlayerActivityNew", "end play course part");

			// save free flags
			if (exerciseRequest.isNew() && freeFlags != null) {
				// Saved under exerciseRequest's own ids, which match the ids used to load the
				// flags because requestPart sets both requests from the same part.
				ExerciseDao.getInstance(this).saveAnswers(exerciseRequest.mTvid, exerciseRequest.mVid, freeFlags);
			}
		}
	}

	@Override
	public void recordWatchTime(int playTime) {
		if (course != null && course.mBean != null) {
			StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
			AnalyticsEvents.onEndPlayCourse(this, info.tvid, info.name, playTime);
		}
	}

	@Override
	public boolean isFreePart(String key) {
		if (freeFlags == null) {
			return false;
		}
		Integer flag = freeFlags.get(key);
		// A part counts as free only when its flag is present and equals 0.
		return flag != null && flag == 0;
	}

	@Override
	public boolean isPartLocked(String key) {
		if (freeFlags == null) {
			return false;
		}
		Integer flag = freeFlags.get(key);
		// A missing flag or a flag of 0 counts as locked, so a part flagged 0 is both free and
		// locked.
		return flag == null || flag == 0;
	}

	@Override
	public boolean requestPart(String key, int index) {
		// not paid and not free
		//   or login required
		if ((course != null && course.mBean.data.info.has_pay == 0) && (course != null && course.mBean.data.video_list.get(index).if_free == 0) || (course != null && course.mBean.data.video_list.get(index).need_login == 1)) {
			pendingKey = key;
			pendingIndex = index;
			// Without a login the part is refused and the login screen opens; the fragment's
			// startPlaybackIfNeeded is still called first.
			if (!ensureLoggedIn()) {
				playerFragment.startPlaybackIfNeeded();
				return false;
			}
			// not free | not test | not pay
			if (!course.mBean.data.info.is_test && course.mBean.data.info.has_pay == 0 && course.mBean.data.video_list.get(index).if_free == 0) {
				buyOrLogin();
				return false;
			}
		}
		// reset when request different part
		if (course != null && course.mBean != null) {
			// A different course id or part id discards the cached address, so the lazy branch
			// fetches again.
			if (!course.mBean.data.info.tvid.equals(urlRequest.mEpisodeId) || !course.mBean.data.video_list.get(index).video_id.equals(urlRequest.mPartId)) {
				urlRequest.reset();
			}
		}
		// In the lazy branch the address arrives later through requestListener; in the new branch
		// it is already loaded and is added at once.
		if (urlRequest.isLazy()) {
			if (course != null && course.mBean != null) {
				urlRequest.setParameter(course.mBean.data.info.tvid,
						course.mBean.data.video_list.get(index).video_id);
				urlRequest.request();
				exerciseRequest.setParams(course.mBean.data.info.tvid,
						course.mBean.data.video_list.get(index).video_id);
				exerciseRequest.request();
				playerFragment.refreshExercises();
				return true;
			}
			// With no course there is nothing to fetch, so the part is refused.
			return false;
		} else if (urlRequest.isNew()) {
			setClarities(urlRequest.getClarities(this));
			String[] url = urlRequest.getUrl(key);
			if (url != null) {
				addItem(url[1], url[0]);
			}
		}
		return true;
	}

	@Override
	public int getStartPosition(int index) {
		// The intent's seek applies only to the first start of partIndex; clearing it makes later
		// starts of that part follow the rules below.
		if (index == partIndex) {
			int startPosition = seekPosition;
			seekPosition = 0;
			return startPosition;
		}
		if (new StructLogin().needLogin()) {
			return super.getStartPosition(index);
		}
		// A logged-in user on a paid course starts other parts at a fixed 5000.
		if (course.mBean.data.info.has_pay == 1) {
			return 5000;
		}
		return super.getStartPosition(index);
	}

	@Override
	public int getExerciseCount() {
		// Returns zero until the exercise request holds data.
		return exerciseRequest.isNew() ? exerciseRequest.mBean.list.size() : 0;
	}

	@Override
	public StructExercise getExercise() {
		return exerciseRequest;
	}

	@Override
	public String getPartName(int index) {
		if (course != null && course.mBean != null) {
			String name = course.mBean.data.video_list.get(index).name;
			return name == null ? course.mBean.data.info.name : name;
		}
		return null;
	}

	@Override
	public int getInitialPart() {
		// Once exitPlayer has run, playback restarts from part 0.
		return lastPlayedIndex == -1 ? partIndex : 0;
	}

	@Override
	public int getPartCount() {
		return course != null && course.mBean != null ? course.mBean.data.video_list.size() : 0;
	}

	@Override
	public void exitPlayer() {
		// reset
		urlRequest.reset();

		// A "position" extra of -1 closes the player without touching lastPlayedIndex.
		if (startIndex == -1) {
			finish();
		} else {
			if (lastPlayedIndex == -1) {
				// The first exit seeds the value from startIndex and then advances it, so a
				// startIndex of 2 gives 3.
				lastPlayedIndex = startIndex;
			}
			++lastPlayedIndex;
			finish();
		}
	}

	public final void markPaid() {
		// Sets the flag on the in-memory course, which requestPart and getStartPosition read
		// later.
		course.mBean.data.info.has_pay = 1;
		Toast.makeText(this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();
	}

	public final void buyOrLogin() {
		if (ensureLoggedIn()) {
			purchase();
		}
	}

	public final void purchase() {
		if (course != null && course.mBean != null) {
			// The discount is a percentage, so "200" and "80" give 160.0; a non-numeric string
			// throws NumberFormatException.
			double price = Double.valueOf(course.mBean.data.info.price) * Double.valueOf(course.mBean.data.info.discount) / 100.0;
			// A zero price buys through StructBuy, handled in requestListener; any other price
			// goes through PayManager, which answers through payListener.
			if (price == 0) {
				StructBuy request = new StructBuy(0, course.mBean.data.info.tvid, false);
				request.request();
				request.addOnResultListener(requestListener);
			} else {
				StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
				PayManager.PayInfo payInfo = new PayManager.PayInfo(0, info.tvid, info.name, info.introduction, price);
				payManager.pay(payInfo);
			}

			// analytics
			StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
			// The amount is sent in hundredths and truncated, so 160.0 becomes 16000.
			AnalyticsEvents.onPrepareToBuy(this, info.tvid, info.name, AnalyticsEvents.BuySource.FromPlayer, (int) (price * 100));
		}
	}

	/**
	 * Returns true when the user is logged in; otherwise it opens login with request code 1, which
	 * onActivityResult handles.
	 */
	public final boolean ensureLoggedIn() {
		if (new StructLogin().needLogin()) {
			// not login
			startActivityForResult(new Intent(this, LoginActivity.class), 1);
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result also goes to PayManager before the request codes below are checked.
		payManager.onActivityResult(requestCode, resultCode, data);

		// Code 0 is the first-run guide, and the player container is built only after the guide
		// closes.
		if (requestCode == 0) {
			// player guide closed
			initContainer(R.id.container, true);
		} else if (requestCode == 1) {
			// login result
			if (resultCode == RESULT_OK) {
				// reload course after login
				course.request();
			} else {
				// A cancelled login closes the player; a successful one reloads the course, and
				// courseListener handles the result.
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		new LoadingDialog();

		// Get intent course data
		course = (StructCourse) getIntent().getSerializableExtra("data");
		// The extras are "index" for the first part, "position" for the start index that
		// exitPlayer uses, and "seek" for the first part's start position.
		partIndex = getIntent().getIntExtra("index", 0);
		startIndex = getIntent().getIntExtra("position", 0);
		seekPosition = getIntent().getIntExtra("seek", 0);

		setContentView(R.layout.activity_player);
		payManager.register(this, payListener);
		urlRequest.addOnResultListener(requestListener);
		exerciseRequest.addOnResultListener(requestListener);
		if (course != null) {
			// The listener is attached only when the course is non-null, and onDestroy makes the
			// same check before removing it.
			course.addOnResultListener(courseListener);
		}
		if (PrefsStore.getInstance().shouldShowPlayerGuide()) {
			startActivityForResult(new Intent(this, PlayerGuideActivity.class), 0);
			// The guide is marked shown as soon as it opens.
			PrefsStore.getInstance().markPlayerGuideShown();
		} else {
			initContainer(R.id.container, true);
		}
	}

	@Override
	public void onDestroy() {
		payManager.release();
		// Drops any pending urlRunnable, so it cannot add items after teardown.
		handler.removeCallbacksAndMessages(null);
		urlRequest.removeOnResultListener(requestListener);
		exerciseRequest.removeOnResultListener(requestListener);
		if (course != null) {
			course.removeOnResultListener(courseListener);
		}
		super.onDestroy();
	}
}
