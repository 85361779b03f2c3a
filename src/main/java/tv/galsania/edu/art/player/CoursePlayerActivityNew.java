/*
 * Plays the video parts of one course on a remote-driven screen. The course comes in the "data"
 * extra, with "index" for the starting part and "seek" for its start position. playPart checks pay
 * and login, then requests the part's StructUrl; requestListener later runs playRunnable, which
 * calls playVideo to release the previous part, start the new one and seek to any saved position.
 * The prepared listener reports a hit, places exercise marks on the seek bar and loads barrages;
 * on completion the next part plays, or the activity finishes after the last one. Up, Down and
 * Menu slide in a tool bar of four panels, which Left and Right move between; focusArea records
 * the active panel. finish reports the part being left and returns the course with its updated pay
 * and progress state.
 */
package tv.galsania.edu.art.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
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

import app.activity.TrackedActivity;
import app.analytics2.AnalyticsEvents;
import app.danmaku.BarrageLoader;
import app.danmaku.BarrageParserSource;
import app.db.ExerciseDao;
import app.dialog.LoadingDialog;
import app.dialog.SingleExerciseDialog;
import app.list.RequestStruct;
import app.settings.PlayerSettings;
import app.support.AppLog;
import app.support.DeviceChannel;
import app.support.PrefsStore;
import app.support.StructCache;
import app.support.ViewRecycler;

import master.flame.danmaku.danmaku.parser.DanmakuFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.ui.widget.DanmakuSurfaceView;

import app.pay.PayManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.LoginActivity;
import tv.galsania.edu.art.activity.PlayerGuideActivity;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructAddBarrage;
import tv.galsania.edu.art.struct.impl.StructAddPlayHit;
import tv.galsania.edu.art.struct.impl.StructAddPlayTime;
import tv.galsania.edu.art.struct.impl.StructBarrage;
import tv.galsania.edu.art.struct.impl.StructBuy;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructCourse;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructUrl;

public class CoursePlayerActivityNew extends TrackedActivity {
    /**
     * Lists whatever `clarities` holds, which stays empty until setVideoClarities runs after a URL
     * result.
     */
    private BaseAdapter clarityAdapter = new ClarityAdapter();
    private ListView clarityList;
    private CheckedTextView barrageSwitch;
    private View barrageView;
    private ListView partList;
    private ListView exerciseList;
    private LinearLayout controlTools;
    private TextView clarityText;
    private TextView partText;
    private TextView barrageText;
    private TextView exerciseText;
    private IjkVideoView videoView;
    private AndroidMediaController mediaController;
    private StructCourse course;
    /**
     * Maps a part index to a position in ms to seek to the next time that part starts. It is
     * filled from the "seek" extra and on a clarity switch, and playVideo removes the entry when
     * it uses it.
     */
    private HashMap<Integer, Integer> partPlayPositions = new HashMap<Integer, Integer>();
    private boolean toolsVisible;
    //请再按一次退出播放
    private long lastBackPressTime;
    /**
     * -1 while no tool panel has focus, otherwise one of the AREA_ constants; onKeyDown and
     * handleKeyUp route keys by it.
     */
    private int focusArea = -1;
    /**
     * Index into video_list of the part that is selected or playing; the completion listener
     * advances it.
     */
    private int currentPartIndex = -1;
    // The part playVideo started, and when, for the play time reported when it ends
    private int playingPartIndex = -1;
    private long partStartTime;
    /**
     * One StructUrl is reused for every part. playPart resets it when the episode or part id
     * changes, which makes it lazy so that it is requested again.
     */
    private StructUrl videoUrl = new StructUrl();
    private StructExercise exercise = new StructExercise();
    /**
     * Answers loaded from ExerciseDao, keyed by exercise id; a value of 0 counts as answered. The
     * map is handed to SingleExerciseDialog and saved back when the dialog closes.
     */
    private Map<String, Integer> exerciseResults;
    /**
     * Lets the first global layout pass, the first with measured heights, position the panels
     * once.
     */
    private boolean layoutDone;
    private DanmakuSurfaceView danmakuView;
    private BarrageLoader danmakuParser;
    private Handler handler = new Handler();
    /**
     * When set, the danmaku prepared callback pauses the view right after starting it, so barrages
     * don't run over a paused video.
     */
    private boolean danmakuPendingResume;
    /**
     * Comes from DeviceChannel at creation. When false, no danmaku view, receiver or barrage
     * loading is set up.
     */
    private boolean danmakuEnabled;
    // Set by onStop when the part was not paused by the user, so onStart plays it on
    private boolean playOnStart;
    private PayManager payManager = PayManager.getInstance();
    /**
     * currentClarity and pendingPartIndex hold the request that playPart stopped at the pay or
     * login gate. They are replayed after a purchase or a course refresh.
     */
    private String currentClarity;
    private int pendingPartIndex;
    private List<String> clarities;
    private HashMap<String, String> clarityNames;
    /**
     * On success the course is marked paid and the gated part is retried. On failure the player
     * closes, and the message, if any, is shown as a toast.
     */
    private PayManager.OnPayListener payCallback = new PayManager.OnPayListener() {
        @Override
        public void onPaySuccess(PayManager.PayInfo info) {
            markPurchased();
            playPart(currentClarity, pendingPartIndex);
        }

        @Override
        public void onPayFail(String message) {
            finish();
            if (message != null) {
                Toast.makeText(CoursePlayerActivityNew.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Handles the app's send-barrage broadcast: the text goes to the server for the current part
     * and is also drawn at once as a right-to-left scrolling barrage. It is registered only when a
     * danmaku view exists.
     */
    private BroadcastReceiver barrageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("tv.galsania.edu.art.SEND_BARRAGE")) {
                String barrage = intent.getStringExtra("barrage");
                StructCourse course = CoursePlayerActivityNew.this.course;
                AppLog.verbose("DanmakuFragmentPlayer", "begin send barrage, mParser=" + (danmakuParser == null ? "null" : "true"));

                // Nothing is sent before the first barrage list has loaded, because danmakuParser
                // is null until prepareDanmaku.
                if (course != null && course.mBean != null && danmakuParser != null) {
                    StructAddBarrage addBarrage = new StructAddBarrage();
                    StructCourse.StructBean.DataBean.VideoBean videoBean = course.mBean.data.video_list.get(currentPartIndex);
                    addBarrage.setContent(videoBean.video_id, barrage, videoView.getCurrentPosition());
                    addBarrage.request();
                    AppLog.verbose("DanmakuFragmentPlayer", "send barrage");
                    master.flame.danmaku.danmaku.model.BaseDanmaku cacheDanmaku = DanmakuFactory.createDanmaku(master.flame.danmaku.danmaku.model.BaseDanmaku.TYPE_SCROLL_RL);
                    cacheDanmaku.text = barrage;
                    // The barrage appears 200 ms past the view's current time, just after now.
                    cacheDanmaku.time = danmakuView.getCurrentTime() + 200L;
                    // The size scales with display density; for example, a density of 2.0 gives
                    // (2.0 - 0.6) * 64 = 89.6.
                    cacheDanmaku.textSize = (danmakuParser.getDisplayer().getDensity() - 0.6f) * 64;
                    cacheDanmaku.textColor = Color.WHITE;
                    cacheDanmaku.textShadowColor = -1874688;
                    danmakuView.addDanmaku(cacheDanmaku);
                }
            }
        }
    };
    /**
     * One listener serves the URL, exercise, free-purchase and barrage requests. It tells them
     * apart by identity (videoUrl, exercise) or by type (StructBuy, StructBarrage).
     */
    private RequestStruct.OnResultListener requestListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct source, RequestStruct.ResultCode result, String message) {
            if (source == videoUrl) {
                if (result == RequestStruct.ResultCode.Success) {
                    // Playback starts 1000 ms after the URL arrives, through handler; onDestroy
                    // removes a run that has not happened yet.
                    handler.postDelayed(playRunnable, 1000);
                } else {
                    // Without a URL the part can't play, so the struct is reset to lazy and the
                    // player closes.
                    videoUrl.reset();
                    finish();
                }
            } else if (source instanceof StructBuy && result == RequestStruct.ResultCode.Success) {
                markPurchased();
                playPart(currentClarity, pendingPartIndex);
            } else if (source == exercise) {
                // Stored answers are reloaded for the episode and part the URL was requested for,
                // then the exercise marks and list are redrawn.
                exerciseResults = ExerciseDao.getInstance(CoursePlayerActivityNew.this).queryAnswers(videoUrl.mEpisodeId, videoUrl.mPartId);
                refreshExercises();
            } else if (source instanceof StructBarrage) {
                prepareDanmaku((StructBarrage) source);
                // A new StructBarrage is made for every load, so its listener is removed after its
                // one result.
                source.removeOnResultListener(this);
            }
        }
    };
    /**
     * Fills the clarity list from the URL result and plays the URL for the saved clarity. getUrl
     * returns a pair in which index 1 is the URL and index 0 the clarity, matching playVideo(url,
     * clarity).
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            final List<String> clarities = videoUrl.getClarities(CoursePlayerActivityNew.this);
            setVideoClarities(clarities);
            String clarity = getSelectedClarity();
            String[] data = videoUrl.getUrl(clarity);
            AppLog.debug("tag", "xxxx");
            if (data != null) {
                playVideo(data[1], data[0]);
            }
        }
    };
    /**
     * Runs when the course struct reports a result. If it is still unpaid, playPart is retried for
     * the gated part, which may lead to purchase again; if it is paid, the part list is redrawn. A
     * failure closes the player.
     */
    private RequestStruct.OnResultListener courseListener = new RequestStruct.OnResultListener() {
        @Override
        public void onResult(RequestStruct source, RequestStruct.ResultCode result, String message) {
            if (result == RequestStruct.ResultCode.Success) {
                if (course.mBean.data.info.has_pay == 0) {
                    playPart(currentClarity, pendingPartIndex);
                } else {
                    resetPlayList(currentPartIndex);
                }

            } else {
                finish();
            }
        }
    };

    /**
     * Recycles the previous QR image before HttpServer draws a new one into qrCodeView.
     */
    public void initQrCode() {
        recycleQrCode();
        HttpServer.showQrCode(this, qrCodeView);
    }

    /**
     * Heights are known only after layout, so the first pass moves each panel up by its own height
     * to hide it above the screen. It then resets the tool bar and hides the controller, and
     * removes itself.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            if (!layoutDone) {
                controlTools.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                clarityList.setTranslationY(-clarityList.getMeasuredHeight());
                partList.setTranslationY(-partList.getMeasuredHeight());
                barrageView.setTranslationY(-barrageView.getMeasuredHeight());
                exerciseList.setTranslationY(-exerciseList.getMeasuredHeight());
                resetToolsLayout();
                hideController();
                layoutDone = true;
            }
        }
    };
    /**
     * `enabled` is the old preference value, so the stored flag, the label and the view visibility
     * all follow the new value. The check mark means barrage off and the text names the action the
     * switch will take, as in layoutToolbar.
     */
    private View.OnClickListener barrageSwitchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == barrageSwitch) {
                hideToolsBar();
                boolean enabled = PrefsStore.getInstance().isBarrageEnabled();
                PrefsStore.getInstance().setBarrageStatus(!enabled);
                barrageSwitch.setChecked(enabled);
                barrageSwitch.setText(enabled ? R.string.player_barrage_on : R.string.player_barrage_off);
                setDanmakuVisible(!enabled);
            }
        }
    };
    /**
     * Routes clicks by list. Part rows play that part, clarity rows replay the current part in the
     * chosen clarity, and exercise rows either flip the exercise switch (row 0) or open one
     * exercise.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent == partList) {
                hideToolsBar();
                // currentPartIndex is set before playPart, so playVideo titles the new part and
                // records it as the one playing.
                currentPartIndex = position;

                //当前点击序列播放某一集
                playPart(PrefsStore.getInstance().getClarity(), position);
                partAdapter.notifyDataSetChanged();
            } else if (parent == clarityList) {
                hideToolsBar();
                // The choice is saved before the replay; playPart and playVideo both read it back
                // from PrefsStore.
                PrefsStore.getInstance().setClarity(clarities.get(position));
                if (clarityText != null) {
                    clarityText.setText(clarityNames.get(PrefsStore.getInstance().getClarity()));
                }
                // Only the current part keeps a resume point, taken while it plays. If the video
                // is paused, nothing is saved and the part restarts from the beginning.
                partPlayPositions.clear();
                if (videoView.isPlaying()) {
                    partPlayPositions.put(currentPartIndex, videoView.getCurrentPosition());
                }
                playPart(PrefsStore.getInstance().getClarity(), currentPartIndex);
            } else if (parent == exerciseList) {
                hideToolsBar();
                // Status below 0 means it was never set; the default is on only when the config
                // has loaded and its open_exercise is above 0. The stored value becomes the
                // opposite of the effective one.
                if (position == 0) {
                    int status = PrefsStore.getInstance().getExerciseStatus();
                    StructConfig config = StructCache.getInstance().getConfig();
                    if (status < 0) {
                        status = (config.isNew() && config.mBean.info.andriod.open_exercise > 0) ? 1 : 0;
                    }
                    PrefsStore.getInstance().setExerciseStatus(status > 0 ? 0 : 1);
                    exerciseAdapter.notifyDataSetChanged();
                } else {
                    // Exercise rows start at position 1, so the exercise index is position - 1.
                    showExerciseDialog(position - 1, false);
                }
            }
        }
    };
    /**
     * Rows read "number name" with 1-based numbers, for example "3 Lines" for index 2. The row for
     * the list's checked position is drawn checked.
     */
    private BaseAdapter partAdapter = new BaseAdapter() {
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
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(
                        R.layout.item_player_select_part, parent, false);
            }
            CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.text);
            text.setText((position + 1) + " " + getPartName(position));
            text.setChecked(position == partList.getCheckedItemPosition());
            return convertView;
        }
    };
    /**
     * Row 0 is the exercise on/off switch and the rest are exercises. Two view types keep recycled
     * rows on the right layout.
     */
    private BaseAdapter exerciseAdapter = new BaseAdapter() {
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
            int type = getItemViewType(position);
            if (type == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(
                            R.layout.item_player_exercise_onoff, parent, false);
                }
                TextView text = (TextView) convertView.findViewById(R.id.text);
                int status = PrefsStore.getInstance().getExerciseStatus();
                StructConfig config = StructCache.getInstance().getConfig();
                if (status < 0) {
                    status = (config.isNew() && config.mBean.info.andriod.open_exercise > 0) ? 1 : 0;
                }
                // Like the click handler, this works out the effective status and shows the action
                // that would change it.
                text.setText(status > 0 ? R.string.player_exercise_off : R.string.player_exercise_on);
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(
                            R.layout.item_player_exercise, parent, false);
                }
                CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.text);
                StructExercise exercise = getExercise();
                // Question rows are filled only after the exercises have loaded.
                if (exercise.isNew()) {
                    text.setText(exercise.mBean.list.get(position - 1).question);
                    text.setChecked(isExerciseAnswered(exercise.mBean.list.get(position - 1).id));
                }
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    };

    /**
     * Plays part `index` in `clarity`, or starts the steps that lead to it. A part is gated when
     * the course is unpaid and the part isn't free, or when the part needs login. Without login,
     * LoginActivity opens and the player exits. When the user is logged in but the course is
     * unpaid and not a test, the purchase starts; both paths return false.
     */
    public boolean playPart(String clarity, int index) {
        if ((course != null && course.mBean.data.info.has_pay == 0 && course.mBean.data.video_list.get(index).if_free == 0) || (course != null && course.mBean.data.video_list.get(index).need_login == 1)) {
            currentClarity = clarity;
            pendingPartIndex = index;
            if (!checkLogin()) {
                exitPlayer();
                return false;
            }

            StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
            StructCourse.StructBean.DataBean dataBean = course.mBean.data;
            if (!info.is_test && info.has_pay == 0 && dataBean.video_list.get(index).if_free == 0) {
                purchaseAfterLogin();
                return false;
            }
        }

        // A URL already held for another episode or part is dropped so that the right one is
        // fetched.
        if (course != null && course.mBean != null && (!course.mBean.data.info.tvid.equals(videoUrl.mEpisodeId) || !course.mBean.data.video_list.get(index).video_id.equals(videoUrl.mPartId))) {
            videoUrl.reset();
        }

        // When the URL is lazy, the URL and exercise requests start and true is returned before
        // anything plays; requestListener starts playback later. Without a course, nothing can be
        // requested.
        if (videoUrl.isLazy()) {
            if (course != null && course.mBean != null) {
                videoUrl.setParameter(course.mBean.data.info.tvid, course.mBean.data.video_list.get(index).video_id);
                videoUrl.request();
                exercise.setParams(course.mBean.data.info.tvid, course.mBean.data.video_list.get(index).video_id);
                exercise.request();
                refreshExercises();
                return true;
            }
            return false;
        }
        // The URL for this part is already loaded, for example on a clarity switch, so playback
        // starts at once in the requested clarity.
        if (videoUrl.isNew()) {
            final List<String> clarities = videoUrl.getClarities(this);
            setVideoClarities(clarities);
            String[] data = videoUrl.getUrl(clarity);
            if (data != null) {
                playVideo(data[1], data[0]);
            }
        }
        return true;
    }

    /**
     * The price is price * discount / 100, both parsed as doubles; for example, "30" with "80"
     * gives 24.0. A zero price goes through StructBuy, whose success reaches requestListener;
     * other prices go to PayManager. The analytics event gets the price in hundredths, so 24.0
     * becomes 2400.
     */
    private void startPurchase() {
        if (course != null && course.mBean != null) {
            double price = Double.valueOf(course.mBean.data.info.price) * Double.valueOf(course.mBean.data.info.discount) / 100;
            if (price == 0) {
                StructBuy buy = new StructBuy(0, course.mBean.data.info.tvid, false);
                buy.request();
                buy.addOnResultListener(requestListener);
            } else {
                StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
                payManager.pay(new PayManager.PayInfo(0, info.tvid, info.name, info.introduction, price));
            }
            StructCourse.StructBean.DataBean.InfoBean info = course.mBean.data.info;
            AnalyticsEvents.onPrepareToBuy(this, info.tvid, info.name, AnalyticsEvents.BuySource.FromPlayer, (int) (price * 100));
        }
    }

    /**
     * Changes only the in-memory course. That is enough for later playPart calls to pass the gate,
     * and finish returns it to the caller.
     */
    private void markPurchased() {
        course.mBean.data.info.has_pay = 1;
        Toast.makeText(CoursePlayerActivityNew.this, R.string.detail_buy_success, Toast.LENGTH_LONG).show();
    }

    /**
     * A new StructLogin decides whether login is needed; LoginActivity is opened with request code
     * 1.
     */
    private boolean checkLogin() {
        StructLogin login = new StructLogin();
        if (login.needLogin()) {
            startActivityForResult(new Intent(this, LoginActivity.class), 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including those for login (1) and the guide (0), is also passed to
        // PayManager.
        payManager.onActivityResult(requestCode, resultCode, data);
    }

    private void purchaseAfterLogin() {
        if (checkLogin()) {
            startPurchase();
        }
    }

    /**
     * Shows each clarity code through clarityNames and checks the row at the list's checked
     * position.
     */
    private class ClarityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return clarities == null ? 0 : clarities.size();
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
            if (convertView == null) {
                convertView = LayoutInflater.from(CoursePlayerActivityNew.this).inflate(R.layout.item_player_clarity, parent, false);
            }
            String clarity = (String) getItem(position);
            CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.text);
            text.setText(clarityNames.get(clarity));
            text.setChecked(position == clarityList.getCheckedItemPosition());
            return convertView;
        }
    }

    /**
     * Builds "course-part", or the course name alone when the part has no name; for example,
     * "Sketch" and "Lines" give "Sketch-Lines".
     */
    public String getPartTitle(int index) {
        if (course != null && course.mBean != null) {
            String partName = course.mBean.data.video_list.get(index).name;
            return course.mBean.data.info.name + (partName == null ? "" : "-" + partName);
        }
        return null;
    }

    public int getPartCount() {
        return (course != null && course.mBean != null) ? course.mBean.data.video_list.size() : 0;
    }

    /**
     * Falls back to the course name when the part has no name of its own.
     */
    public String getPartName(int index) {
        if (course != null && course.mBean != null) {
            String name = course.mBean.data.video_list.get(index).name;
            return name == null ? course.mBean.data.info.name : name;
        }
        return null;
    }

    public String getSelectedClarity() {
        return PrefsStore.getInstance().getClarity();
    }

    /**
     * 释放播放器资源
     */
    public void releasePlayer() {
        reportPartEnd();
        videoView.stopPlayback();
    }

    /**
     * Reports the part being left: its play time goes to the server, and its position (seconds,
     * as CourseActivity reads learn_progress) into the course handed back on finish.
     */
    private void reportPartEnd() {
        // Reports only a started part with a known duration, so a part that never got prepared
        // sends nothing.
        if (course != null && course.mBean != null && playingPartIndex >= 0 && videoView.getDuration() > 0) {
            StructCourse.StructBean.DataBean data = course.mBean.data;
            StructCourse.StructBean.DataBean.VideoBean part = data.video_list.get(playingPartIndex);
            int position = videoView.getCurrentPosition() / 1000;
            // All times are in whole seconds. The watched time is wall time since playVideo, so
            // 95000 ms since start sends 95, including any paused time.
            new StructAddPlayTime(data.info.tvid, part.video_id, videoView.getDuration() / 1000, position, (int) ((SystemClock.elapsedRealtime() - partStartTime) / 1000)).request();
            part.learn_progress = position;
            data.info.last_watch_info.vid = part.video_id;
            data.info.last_watch_info.timesec = position;
        }
        // Clearing the index lets later calls, such as releasePlayer inside finish, report the
        // same part only once.
        playingPartIndex = -1;
    }

    @Override
    public void finish() {
        // Every way out passes here, so the part being left is reported and the course, with its
        // pay state and progress, goes back to CourseActivity before the activity finishes.
        releasePlayer();
        // The course goes back only if it loaded; otherwise the result is left as it was.
        if (course != null && course.mBean != null) {
            Intent intent = new Intent();
            intent.putExtra("data", course);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Zero until the exercise request has loaded.
     */
    public int getExerciseCount() {
        return exercise.isNew() ? exercise.mBean.list.size() : 0;
    }

    public StructExercise getExercise() {
        return exercise;
    }

    /**
     * Only a stored result of 0 counts; a missing id or another value gives false.
     */
    public boolean isExerciseAnswered(String exerciseId) {
        if (exerciseResults == null) {
            return false;
        } else {
            Integer result = exerciseResults.get(exerciseId);
            return result != null && result == 0;
        }
    }

    /**
     * Requests every barrage of the part from 0 to `duration` (the player's ms duration).
     * requestListener passes the result to prepareDanmaku.
     */
    public void loadBarrages(int index, int duration) {
        if (course != null && course.mBean != null) {
            StructCourse.StructBean.DataBean.VideoBean bean = course.mBean.data.video_list.get(index);
            StructBarrage barrage = new StructBarrage();
            barrage.setContent(bean.video_id, 0, duration);
            barrage.addOnResultListener(requestListener);
            barrage.request();
        }
    }

    private final void recycleQrCode() {
        ViewRecycler.recycleView(qrCodeView);
    }

    public void exitPlayer() {
        // The player is stopped here only when it is neither playing nor paused. Otherwise
        // releasePlayer in finish stops it.
        if (!videoView.isPlaying() && !videoView.isPaused()) {
            releasePlayer();
        }
        finish();
    }

    /**
     * Center or Enter toggles play; pausing also pauses barrages and shows the controller. Up,
     * Down and Menu open the tool bar. Left steps through Part, Exercise, Clarity and then
     * Barrage, the last only when the channel allows it; Right steps back. With no panel open,
     * Left and Right go to the controller.
     */
    private final boolean handleKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    pauseDanmaku();
                    showController();
                } else {
                    videoView.start();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                toggleToolsPanel();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                Log.d("tag", "qqqqq1  left");
                if (focusArea == -1) {
                    mediaController.dispatchKeyEvent(event);
                    return false;
                } else if (focusArea == AREA_PART) {
                    showExercisePanel();
                } else if (focusArea == AREA_EXERCISE) {
                    showClarityPanel();
                } else if (focusArea == AREA_CLARITY && !DeviceChannel.isDisabled()) {
                    showBarragePanel();
                }
                return true;
            case KeyEvent.KEYCODE_MENU:
                toggleToolsPanel();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                Log.d("tag", "qqqqq1  right");
                if (focusArea == -1) {
                    mediaController.dispatchKeyEvent(event);
                    return true;
                } else if (focusArea == AREA_EXERCISE) {
                    showPartPanel();
                } else if (focusArea == AREA_CLARITY) {
                    showExercisePanel();
                } else if (focusArea == AREA_BARRAGE) {
                    showClarityPanel();
                }
                return false;
        }
        return false;
    }

    /**
     * Ignored while the controller is in its pre-waiting state. This only opens the bar, because
     * showToolsBar returns when it is already visible.
     */
    private void toggleToolsPanel() {
        if (mediaController.isPreWaiting()) {
            return;
        }
        hideController();
        showToolsBar();
    }

    /**
     * The adapter reads the field, so it must be set before the notify.
     */
    public void setVideoClarities(List<String> clarities) {
        this.clarities = clarities;
        clarityAdapter.notifyDataSetChanged();
    }

    /**
     * releasePlayer first reports and stops the previous part. The playing index and start time
     * are taken once the new part starts, so reportPartEnd later measures this part.
     */
    public void playVideo(String url, String clarity) {
        releasePlayer();
        videoView.setVideoPath(url);
        videoView.start();
        playingPartIndex = currentPartIndex;
        partStartTime = SystemClock.elapsedRealtime();
        // A saved position (the "seek" extra, or where a clarity switch left off) is used once.
        Integer position = partPlayPositions.remove(currentPartIndex);
        // The seek is requested right after start, before prepare completes.
        if (position != null) {
            videoView.seekTo(position);
        }
        mediaController.setPreTitle(getPartTitle(currentPartIndex));
        mediaController.setVideoTitle(getPartTitle(currentPartIndex));
        // The clarity actually played becomes the saved choice, so the next part and the clarity
        // label follow it.
        PrefsStore.getInstance().setClarity(clarity);
        if (clarityText != null) {
            clarityText.setText(clarityNames.get(clarity));
        }
    }

    /**
     * Does nothing when barrages are disabled for the channel, since the view was never set.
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
     * A new loader is built for each barrage list. If the video isn't playing yet, or the
     * controller is pre-waiting, the flag makes the prepared callback pause the view, and a view
     * that is already prepared is paused now.
     */
    public void prepareDanmaku(StructBarrage data) {
        danmakuParser = new BarrageLoader();
        danmakuParser.load(new BarrageParserSource(data));
        danmakuView.prepare(danmakuParser);
        if (!videoView.isPlaying() || mediaController.isPreWaiting()) {
            danmakuPendingResume = true;
            if (danmakuView.isPrepared()) {
                danmakuView.pause();
            }
        }
    }

    /**
     * Before the first barrage list loads there is nothing to pause. Otherwise the flag is set as
     * well, so a view that prepares later starts paused.
     */
    public void pauseDanmaku() {
        if (danmakuParser == null) {
            return;
        }
        if (danmakuView != null) {
            if (danmakuView.isPrepared()) {
                danmakuView.pause();
            }
            danmakuPendingResume = true;
        }
    }

    /**
     * Redraws the part rows after the course has been refreshed.
     */
    public void resetPlayList(int currentIndex) {
        partAdapter.notifyDataSetChanged();
    }

    /**
     * Back closes the open tool panels first, then the controller; it returns true when it closed
     * something.
     */
    public boolean dismissOverlays() {
        if (focusArea != -1) {
            hideToolsBar();
            return true;
        } else if (mediaController.isShowing()) {
            hideController();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaving takes two presses within 2000 ms; for example, presses at t and t+1500 leave, while
     * a second press at t+2500 shows the toast again and restarts the window.
     */
    @Override
    public void onBackPressed() {
        if (dismissOverlays()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastBackPressTime > 2000) {
            lastBackPressTime = currentTime;
            Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
        } else {
            releasePlayer();
            super.onBackPressed();
        }
    }

    /**
     * Reads the course and start part, makes sure the config is loading, builds the views and
     * starts the first part, then attaches the request listeners and shows the guide once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_courseplayer_new);

        payManager.register(this, payCallback);

        new PlayerSettings(this);

        danmakuEnabled = !DeviceChannel.isDisabled();
        clarityNames = StructUrl.getClarityMap(this);
        new LoadingDialog();

        course = (StructCourse) getIntent().getSerializableExtra("data");
        currentPartIndex = getIntent().getIntExtra("index", 0);
        getIntent().getIntExtra("position", 0);
        // The start part gets the "seek" position in ms, 0 by default, which playVideo uses once.
        partPlayPositions.put(currentPartIndex, getIntent().getIntExtra("seek", 0));
        // The exercise switch defaults to the config's open_exercise, so the config is fetched
        // here if nothing has fetched it yet.
        StructConfig config = StructCache.getInstance().getConfig();
        if (config.isLazy()) {
            config.request();
        }
        // The views come first, as the gate below may already exit through the player.
        initViews();
        // ！！！开始播放！！！
        playPart(PrefsStore.getInstance().getClarity(), currentPartIndex);

        // The listeners are attached after playPart has issued its requests, and requestListener
        // and courseListener handle their results.
        videoUrl.addOnResultListener(requestListener);
        exercise.addOnResultListener(requestListener);
        if (course != null) {
            course.addOnResultListener(courseListener);
        }

        // The guide shows only while the preference asks for it, and is marked shown at once.
        if (PrefsStore.getInstance().shouldShowPlayerGuide()) {
            Intent guideIntent = new Intent(this, PlayerGuideActivity.class);
            startActivityForResult(guideIntent, 0);
            PrefsStore.getInstance().markPlayerGuideShown();
        } else {
            setFirstRunDone(true);
        }
    }

    public void setFirstRunDone(boolean done) {
    }


    @Override
    public void onDestroy() {
        // The pay registration is released, the QR image recycled and any pending play run removed
        // before the player is released.
        super.onDestroy();
        payManager.release();
        recycleQrCode();
        handler.removeCallbacks(playRunnable);
        releasePlayer();
        // Without a danmaku view the barrage receiver was never registered, so the early return
        // also skips unregisterReceiver.
        if (danmakuView == null)
            return;
        danmakuView.setCallback(null);
        if (danmakuView != null) {
            danmakuView.release();
        }
        unregisterReceiver(barrageReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key downs reach the controller before the default handling, unless a tool panel is
        // open: its Left/Right move between panels and must not seek (see handleKeyUp).
        if (focusArea == -1) mediaController.dispatchKeyEvent(event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (handleKeyUp(keyCode, event)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        // Resumes only when onStop found the part not paused.
        super.onStart();
        if (playOnStart) {
            videoView.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pause state is recorded before pausing here, so a part the user had paused stays
        // paused on return.
        playOnStart = !videoView.isPaused();
        videoView.pause();
        // Ends the native profile begun in initViews.
        IjkMediaPlayer.native_profileEnd();
    }

    // *****************************工具条*******************************

    private ImageView qrCodeView;

    // 工具条中当前获得焦点的面板
    private static final int AREA_PART = 0;
    /**
     * Left moves up these numbers (Part, Exercise, Clarity, Barrage) and Right moves down; -1 in
     * focusArea means none.
     */
    private static final int AREA_EXERCISE = 1;
    private static final int AREA_CLARITY = 2;
    private static final int AREA_BARRAGE = 3;


    /**
     * Each hide method acts only on the focused panel and resets focusArea to -1, so after them
     * the check shows whether this panel was already open. The list becomes focusable, takes focus
     * and slides down to 0.
     */
    private void showPartPanel() {
        hideClarityPanel();
        hideBarragePanel();
        hideExercisePanel();
        if (focusArea == AREA_PART) {
            return;
        }
        focusArea = AREA_PART;
        partList.setFocusable(true);
        partList.requestFocus();
        partText.setSelected(true);
        partList.animate().cancel();
        partList.animate().translationY(0).start();
    }

    /**
     * Works like showPartPanel, but for the clarity list and its label.
     */
    private void showClarityPanel() {
        hidePartPanel();
        hideBarragePanel();
        hideExercisePanel();
        if (focusArea == AREA_CLARITY) {
            return;
        }
        focusArea = AREA_CLARITY;
        clarityList.setFocusable(true);
        clarityList.requestFocus();
        clarityText.setSelected(true);
        clarityList.animate().cancel();
        clarityList.animate().translationY(0).start();
    }

    /**
     * The list is redrawn on every opening so the switch row shows the current status.
     */
    private void showExercisePanel() {
        hideClarityPanel();
        hideBarragePanel();
        hidePartPanel();
        if (focusArea == AREA_EXERCISE) {
            return;
        }
        focusArea = AREA_EXERCISE;
        exerciseAdapter.notifyDataSetChanged();
        exerciseList.setFocusable(true);
        exerciseList.requestFocus();
        exerciseText.setSelected(true);
        exerciseList.animate().cancel();
        exerciseList.animate().translationY(0).start();
    }

    /**
     * The barrage panel is a single switch with no label to select; the switch takes focus.
     */
    private void showBarragePanel() {
        hideClarityPanel();
        hidePartPanel();
        hideExercisePanel();
        if (focusArea == AREA_BARRAGE) {
            return;
        }
        focusArea = AREA_BARRAGE;
        barrageSwitch.setFocusable(true);
        barrageSwitch.requestFocus();
        barrageView.animate().cancel();
        barrageView.animate().translationY(0).start();
    }

    /**
     * Acts only on the focused panel: it clears focus, drops focusability and slides the list up
     * by its own height.
     */
    private void hideExercisePanel() {
        if (focusArea != AREA_EXERCISE) {
            return;
        }
        focusArea = -1;
        exerciseList.clearFocus();
        exerciseList.setFocusable(false);
        exerciseText.setSelected(false);
        exerciseList.animate().cancel();
        exerciseList.animate().translationY(-exerciseList.getMeasuredHeight()).start();
    }

    /**
     * Same as hideExercisePanel, but for the part list.
     */
    private void hidePartPanel() {
        if (focusArea != AREA_PART) {
            return;
        }
        focusArea = -1;
        partList.clearFocus();
        partList.setFocusable(false);
        partText.setSelected(false);
        partList.animate().cancel();
        partList.animate().translationY(-partList.getMeasuredHeight()).start();
    }

    /**
     * Same pattern for the barrage switch and its container.
     */
    private void hideBarragePanel() {
        if (focusArea != AREA_BARRAGE) {
            return;
        }
        focusArea = -1;
        barrageSwitch.clearFocus();
        barrageSwitch.setFocusable(false);
        barrageView.animate().cancel();
        barrageView.animate().translationY(-barrageView.getMeasuredHeight()).start();
    }

    /**
     * Same pattern for the clarity list.
     */
    private void hideClarityPanel() {
        if (focusArea != AREA_CLARITY) {
            return;
        }
        focusArea = -1;
        clarityList.clearFocus();
        clarityList.setFocusable(false);
        clarityText.setSelected(false);
        clarityList.animate().cancel();
        clarityList.animate().translationY(-clarityList.getMeasuredHeight()).start();
    }

    /**
     * The seek bar gets focus again, every panel closes, and the bar slides up by its measured
     * height.
     */
    private void hideToolsBar() {
        if (!toolsVisible) {
            return;
        }
        toolsVisible = false;
        mediaController.setSeekFocusable(true);
        hideClarityPanel();
        hideBarragePanel();
        hidePartPanel();
        hideExercisePanel();
        focusArea = -1;
        controlTools.animate().cancel();
        controlTools.animate().translationY(-controlTools.getMeasuredHeight()).start();
    }

    /**
     * Sets the hidden starting state after the first layout. It returns early when the controller
     * isn't set.
     */
    protected void resetToolsLayout() {
        if (mediaController == null) {
            return;
        }
        toolsVisible = false;
        clarityList.clearFocus();
        clarityList.setFocusable(false);
        partList.clearFocus();
        partList.setFocusable(false);
        barrageSwitch.clearFocus();
        barrageSwitch.setFocusable(false);
        controlTools.setTranslationY(-controlTools.getMeasuredHeight());
    }

    public void hideController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        }
    }

    private void showController() {
        if (!mediaController.isShowing()) {
            mediaController.show();
        }
    }

    /**
     * The seek bar stops taking focus so the D-pad reaches the panels. Each opening starts on the
     * part panel and closes itself after 10 s.
     */
    protected void showToolsBar() {
        if (toolsVisible) {
            return;
        }
        mediaController.setSeekFocusable(false);
        scheduleHideTools();
        toolsVisible = true;
        showPartPanel();
        controlTools.animate().cancel();
        controlTools.animate().translationY(0).start();
    }

    protected void scheduleHideTools() {
        // A hide still pending from an earlier opening is dropped, so it can't close this one.
        controlTools.removeCallbacks(hideToolsTask);
        controlTools.postDelayed(hideToolsTask, 10000);
    }

    /**
     * Posted on controlTools by scheduleHideTools.
     */
    private Runnable hideToolsTask = new Runnable() {
        @Override
        public void run() {
            hideToolsBar();
        }
    };

    /**
     * Redraws both the seek-bar marks and the exercise rows; it runs after exercises load and on
     * each prepare.
     */
    public void refreshExercises() {
        setExercisePoints();
        exerciseAdapter.notifyDataSetChanged();
    }

    private void setExercisePoints() {
        StructExercise exercise = getExercise();
        // Marks are set only once the duration is known (from onPrepared on).
        if (exercise.isNew() && videoView.getDuration() > 0) {
            int[] points = new int[exercise.mBean.list.size()];
            for (int i = 0; i < exercise.mBean.list.size(); i++) {
                // Exercise times are in seconds and the controller's bar has 1000 steps over the
                // part. For example, "90" in a 180 s part becomes 500. Each must parse as an int.
                points[i] = (int) (Integer.valueOf(exercise.mBean.list.get(i).time) * 1000L * 1000 / videoView.getDuration());
            }
            // Each exercise's time becomes one mark on the controller.
            mediaController.setPoints(points);
        }
    }

    /**
     * Pauses playback and opens one exercise. The dialog gets the shared results map, and closing
     * it saves the answers and resumes.
     */
    private void showExerciseDialog(int position, boolean populate) {
        pausePlayback();
        StructExercise exercise = getExercise();
        SingleExerciseDialog dlg = new SingleExerciseDialog(this, exercise, exerciseResults, position, populate);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The answers are stored as the dialog closes, under the part they belong to.
                if (exerciseResults != null) {
                    ExerciseDao.getInstance(CoursePlayerActivityNew.this).saveAnswers(exercise.mTvid, exercise.mVid, exerciseResults);
                }
                resumePlayback();
            }
        });
        dlg.show();
    }

    /**
     * Acts only while playing, and not when already paused.
     */
    public void pausePlayback() {
        if (videoView.isPlaying()) {
            if (videoView.isPaused()) {
                return;
            }
            videoView.pause();
        }
    }

    /**
     * Resumes only a paused video, so a stopped or unprepared one is left alone.
     */
    public void resumePlayback() {
        if (videoView.isPaused()) {
            videoView.start();
        }
    }

    /**
     * Binds the video view to its controller and loads the native player before any part is
     * played. It wires the lists, adapters and player callbacks, then the barrage view and
     * receiver when enabled.
     */
    private void initViews() {
        videoView = (IjkVideoView) findViewById(R.id.videoView);
        mediaController = (AndroidMediaController) findViewById(R.id.controller);
        videoView.setMediaController(mediaController);
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in onStop.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        exerciseList = (ListView) findViewById(R.id.list_exercise);
        clarityList = (ListView) findViewById(R.id.list_clarity);
        barrageView = findViewById(R.id.list_barrage);
        partList = (ListView) findViewById(R.id.list_parts);
        exerciseList.setAdapter(exerciseAdapter);
        clarityList.setAdapter(clarityAdapter);
        partList.setAdapter(partAdapter);
        exerciseList.setOnItemClickListener(itemClickListener);
        clarityList.setOnItemClickListener(itemClickListener);
        partList.setOnItemClickListener(itemClickListener);
        barrageSwitch = (CheckedTextView) findViewById(R.id.barrage_switch);
        controlTools = (LinearLayout) findViewById(R.id.control_tools);
        // Panel offsets depend on measured heights, so they are set in layoutListener after
        // layout.
        controlTools.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        mediaController.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);

        TextView tools_barrage = (TextView) findViewById(R.id.tools_barrage);
        TextView tools_clarity = (TextView) findViewById(R.id.tools_clarity);
        TextView tools_exercise = (TextView) findViewById(R.id.tools_exercise);
        TextView tools_select_part = (TextView) findViewById(R.id.tools_select_part);
        clarityText = (TextView) findViewById(R.id.tools_clarity);
        partText = (TextView) findViewById(R.id.tools_select_part);
        barrageText = (TextView) findViewById(R.id.tools_barrage);
        exerciseText = (TextView) findViewById(R.id.tools_exercise);
        qrCodeView = (ImageView) findViewById(R.id.qr_code);
        clarityList.setFocusable(false);
        partList.setFocusable(false);
        exerciseList.setFocusable(false);
        // 播放完成后继续播放下一集，没有下一集则退出
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // Pre-increment moves to the next part; with 3 parts, finishing index 2 makes it
                // 3, which is not below 3, so the player finishes.
                if (++currentPartIndex < getPartCount()) {
                    playPart(PrefsStore.getInstance().getClarity(), currentPartIndex);
                } else {
                    finish();
                }
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return false;
            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // A prepared part counts as started for the server's hit count.
                if (course != null && course.mBean != null) {
                    new StructAddPlayHit(course.mBean.data.info.tvid).request();
                }
                refreshExercises();
                // Each prepared part loads its own barrages, using the ms duration the player now
                // knows.
                if (danmakuEnabled)
                    loadBarrages(currentPartIndex, videoView.getDuration());
            }
        });
        layoutToolbar();
        initQrCode();

        // With barrages disabled, danmakuView stays null and no receiver is registered.
        // setDanmakuVisible, pauseDanmaku and onDestroy all rely on that.
        if (!danmakuEnabled)
            return;

        danmakuView = (DanmakuSurfaceView) findViewById(R.id.danmaku);
        danmakuView.setClickable(false);

        master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3.0F);

        if (danmakuView != null) {
            danmakuView.setCallback(new master.flame.danmaku.controller.DrawHandler.Callback() {
                @Override
                public void updateTimer(master.flame.danmaku.danmaku.model.DanmakuTimer timer) {
                }

                @Override
                public void prepared() {
                    // The view always starts once prepared, then pauses at once if the video was
                    // not playing when the barrages arrived.
                    danmakuView.start();
                    if (danmakuPendingResume) {
                        danmakuView.pause();
                    }
                }
            });

            danmakuView.showFPS(false);
            danmakuView.enableDanmakuDrawingCache(true);
            // The initial visibility follows the saved barrage preference.
            if (PrefsStore.getInstance().isBarrageEnabled()) {
                danmakuView.show();
            } else {
                danmakuView.hide();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("tv.galsania.edu.art.SEND_BARRAGE");
            // From Android 13 the flag form is used, and RECEIVER_NOT_EXPORTED keeps other apps'
            // broadcasts from reaching the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(barrageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(barrageReceiver, intentFilter);
            }
        }
    }

    /**
     * Splits the screen width into sixths for the tab labels and panels. With a 1920 px screen and
     * barrages on, clarity and barrage get 320 each, exercise 640 and the part label 1920 - 1280 =
     * 640, and the lists are shifted to x 320, 640 and 1280. Without barrages, clarity and
     * exercise get 640 each.
     */
    private void layoutToolbar() {
        boolean barrageEnabled = !DeviceChannel.isDisabled();
        barrageText.setVisibility(barrageEnabled ? View.VISIBLE : View.GONE);
        barrageView.setVisibility(barrageEnabled ? View.VISIBLE : View.GONE);
        boolean enabled = PrefsStore.getInstance().isBarrageEnabled();
        if (!barrageEnabled) {
            enabled = false;
        }
        // As in barrageSwitchListener, the check mark means barrage off and the text names the
        // switch's action; a channel without barrages is treated as off.
        barrageSwitch.setChecked(!enabled);
        barrageSwitch.setText(enabled ? R.string.player_barrage_off : R.string.player_barrage_on);
        barrageSwitch.setOnClickListener(barrageSwitchListener);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        ViewGroup.LayoutParams params = qrCodeView.getLayoutParams();
        // The QR code height is one sixth of the width less twice the normal gap, so with 1920 px
        // it is 320 minus two gaps.
        params.height = screenWidth / 6 - getResources().getDimensionPixelSize(R.dimen.gap_normal) * 2;

        if (barrageEnabled) {
            clarityText.getLayoutParams().width = screenWidth / 6;
            barrageText.getLayoutParams().width = screenWidth / 6;
            exerciseText.getLayoutParams().width = screenWidth / 6 * 2;
            partText.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;

            clarityList.getLayoutParams().width = screenWidth / 6;
            barrageView.getLayoutParams().width = screenWidth / 6;
            exerciseList.getLayoutParams().width = screenWidth / 6 * 2;
            partList.getLayoutParams().width = screenWidth / 6 * 2;
            partText.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;

            clarityList.setTranslationX(screenWidth / 6);
            exerciseList.setTranslationX(screenWidth / 6 * 2);
            partList.setTranslationX(screenWidth / 6 * 4);
        } else {
            clarityText.getLayoutParams().width = screenWidth / 6 * 2;
            exerciseText.getLayoutParams().width = screenWidth / 6 * 2;
            partText.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;

            clarityList.getLayoutParams().width = screenWidth / 6 * 2;
            exerciseList.getLayoutParams().width = screenWidth / 6 * 2;
            partList.getLayoutParams().width = screenWidth / 6 * 2;
            partText.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;

            exerciseList.setTranslationX(screenWidth / 6 * 2);
            partList.setTranslationX(screenWidth / 6 * 4);
        }
    }

    public void setEnableShare(boolean enable) {
    }

}
