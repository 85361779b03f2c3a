/*
 * Drives a TV-style video player screen: it binds the controller layout, creates one VideoPlayer
 * with an inner PlaybackCallback, and turns remote-control keys into showing and hiding the top
 * and bottom bars and a row of drop-down panels for parts, exercises, clarity and barrage.
 * Playback events come back through PlayerCallback, which updates the time text, progress bar,
 * buffering overlay and speed label, and forwards to empty protected hooks and to the hosting
 * PlayerActivity. Delayed hides go through one Handler, so each new show restarts the timer. Panel
 * and bar state lives in panelState, toolsVisible and bottomVisible. The layout listener must run
 * once per view before any slide animation, since hidden positions come from measured heights.
 */
package app.danmaku;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dialog.SingleExerciseDialog;
import app.support.AppLog;
import app.support.DeviceChannel;
import app.support.PrefsStore;
import app.support.StructCache;
import app.support.ViewRecycler;
import app.ui.fragment.TrackedFragment;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.activity.CoursePlayerActivity;
import tv.galsania.edu.art.player.PlayerSeekBar;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructConfig;
import tv.galsania.edu.art.struct.impl.StructExercise;
import tv.galsania.edu.art.struct.impl.StructUrl;

public class PlayerFragment extends TrackedFragment {
    private static final String TAG = PlayerFragment.class.getName();
    
    /**
     * Created once in onViewCreated and kept across view rebuilds, so most public methods assume a
     * view has already been created.
     */
    private VideoPlayer controller;
    /**
     * Bridges VideoPlayer events to the views; it stays null until the first onViewCreated
     * finishes.
     */
    protected PlayerCallback callback;
    private BaseAdapter clarityAdapter = new ClarityAdapter();
    /**
     * True while the top and bottom bars are slid into view; show and hide methods check it so
     * repeated calls do nothing.
     */
    private boolean bottomVisible = false;
    private boolean toolsVisible = false;
    /**
     * Which drop-down is open: -1 none, 0 parts, 1 exercise, 2 clarity, 3 barrage. Each show
     * method moves it to its own value, and each hide method resets it to -1 only when its own
     * value is set.
     */
    private int panelState = -1;
    
    private View controllerView;
    private View controlTop;
    private View controlBottom;
    private View controlWait;
    private View controlTools;
    private View controlPreWait;
    private View preWait;
    
    private ImageView qrCode;
    
    private TextView titleView;
    private PlayerSeekBar progressBar;
    private TextView timeView;
    private TextView seekToView;
    private TextView speedView;
    private SurfaceView surface;
    private TextView nextTitleView;
    
    private ListView listClarity;
    private ListView listParts;
    private ListView listExercise;
    private View listBarrage;
    private List<String> clarities;
    private HashMap<String, String> clarityNames;
    
    private CheckedTextView barrageSwitch;
    
    private TextView toolsClarity;
    private TextView toolsPart;
    private TextView toolsBarrage;
    private TextView toolsExercise;

    private ImageView stateIcon;
    private View downloadView;
    
    /**
     * Part index to playback position in ms, filled when the clarity changes and read once by
     * getSavedPosition, so the reloaded stream resumes where the old one was.
     */
    private HashMap<Integer, Integer> savedPositions = new HashMap<Integer, Integer>();
    
    /**
     * Reset on every bindViews and set by layoutListener, so the one-time hidden offsets are
     * applied once per inflated view.
     */
    private boolean layoutDone;
    
    public void resumeIfPaused() {
        if (controller.isPaused()) {
            controller.resume();
        }
    }
    
    /**
     * Runs only when neither the callback nor the controller reports playing or paused. Ending the
     * playlist can exit the player in full screen. onPrepared then clears the waiting overlay.
     */
    public void startPlaybackIfNeeded() {
        if (!callback.isPlayerPlaying() && !isPaused()) {
            callback.onPlaylistEnd();
            callback.onPrepared();
        }
    }
    
    /**
     * Recycles the old bitmap before loading, so repeated calls don't leave the previous code
     * image on the view.
     */
    public void showShareCode() {
        recycleQrCode();
        HttpServer.loadQrCode(getActivity(), qrCode);
    }
    
    /**
     * Empty hooks that PlayerCallback calls on buffering, start, stall, pause, interruption, part
     * change, completion, progress and barrage toggle; subclasses override them to react.
     */
    protected void onBufferStarted() {
    }

    protected void onBufferEnded() {
    }

    protected void onPlayStarted() {
    }
    
    protected void onStalled() {
    }
    
    protected void onPlayStopped() {
        
    }
    
    protected void onInterrupted() {
        
    }
    
    protected void onPartSelected(int index, int duration) {
    }

    protected void onPlayComplete() {
    }
    
    protected void onProgressUpdate(int progress) {
        
    }
    
    protected void onBarrageToggled(boolean enabled) {
        
    }
    
    public void releaseController() {
        controller.stopPlayer();
    }
    
    public void recycleQrCode() {
        ViewRecycler.recycleView(qrCode);
    }
    
    /**
     * The list may be replaced or null; ClarityAdapter reports zero rows for null, so the list is
     * simply empty until this is called.
     */
    public void setClarities(List<String> clarities) {
        this.clarities = clarities;
        clarityAdapter.notifyDataSetChanged();
    }
    
    /**
     * Switches the stream and stores the choice. The chosen clarity is looked up in the current
     * list to mark its row; the tab text shows the display name from clarityNames.
     */
    public void switchClarity(String url, String clarity) {
        callback.setVideoUrl(url);
        PrefsStore.getInstance().setClarity(clarity);
        listClarity.setItemChecked(clarities.indexOf(clarity), true);
        if (null != toolsClarity) {
            toolsClarity.setText(clarityNames.get(clarity));
        }
    }
    
    /**
     * Looks up every control view, attaches adapters and listeners, sizes the toolbar, then
     * restores the overlays for the player state. It runs on every new view, so all view fields
     * point at the latest layout afterwards.
     */
    private void bindViews(View view) {
        surface = (SurfaceView) view.findViewById(R.id.surface);
        controllerView = view.findViewById(R.id.controller);
        // A rebuilt view needs its own first-layout pass.
        layoutDone = false;
        controllerView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        controlTop = controllerView.findViewById(R.id.control_top);
        controlBottom = controllerView.findViewById(R.id.control_bottom);
        controlWait = controllerView.findViewById(R.id.control_wait);
        controlTools = controllerView.findViewById(R.id.control_tools);
        controlPreWait = controllerView.findViewById(R.id.control_pre_wait);
        preWait = controllerView.findViewById(R.id.pre_wait);
        qrCode = (ImageView) controllerView.findViewById(R.id.qr_code);
        titleView = (TextView) controllerView.findViewById(R.id.title);
        progressBar = (PlayerSeekBar) controllerView.findViewById(R.id.progress);
        timeView = (TextView) controllerView.findViewById(R.id.time);
        seekToView = (TextView) controllerView.findViewById(R.id.seekto);
        ProgressBar waitBar = (ProgressBar) controllerView.findViewById(R.id.wait);
        speedView = (TextView) controllerView.findViewById(R.id.speed);
        nextTitleView = (TextView) controllerView.findViewById(R.id.player_next_title);
        listClarity = (ListView) controllerView.findViewById(R.id.list_clarity);
        listParts = (ListView) controllerView.findViewById(R.id.list_parts);
        listBarrage = controllerView.findViewById(R.id.list_barrage);
        listExercise = (ListView) controllerView.findViewById(R.id.list_exercise);
        barrageSwitch = (CheckedTextView) controllerView.findViewById(R.id.barrage_switch);
        toolsClarity = (TextView) controllerView.findViewById(R.id.tools_clarity);
        toolsPart = (TextView) controllerView.findViewById(R.id.tools_select_part);
        toolsBarrage = (TextView) controllerView.findViewById(R.id.tools_barrage);
        toolsExercise = (TextView) controllerView.findViewById(R.id.tools_exercise);
        
        listClarity.setAdapter(clarityAdapter);
        listParts.setAdapter(partsAdapter);
        listExercise.setAdapter(exerciseAdapter);
        barrageSwitch.setOnClickListener(barrageClickListener);
        
        
        stateIcon = (ImageView) controllerView.findViewById(R.id.state);
        downloadView = controllerView.findViewById(R.id.download);
        
        listClarity.setOnItemClickListener(itemClickListener);
        listClarity.setOnItemSelectedListener(itemSelectedListener);
        listParts.setOnItemClickListener(itemClickListener);
        listParts.setOnItemSelectedListener(itemSelectedListener);
        listExercise.setOnItemClickListener(itemClickListener);
        listExercise.setOnItemSelectedListener(itemSelectedListener);
        progressBar.setOnSeekBarChangeListener(seekListener);
        
        // Only the seek bar takes focus at first; a list gets focus when its panel opens and loses
        // it when the panel closes.
        listClarity.setFocusable(false);
        listParts.setFocusable(false);
        listExercise.setFocusable(false);
        progressBar.setFocusable(true);
        progressBar.requestFocus();
        
        // Needs toolsBarrage, listBarrage and the other views found above, so it has to come after
        // the lookups.
        layoutToolbar();
        
        if (null != toolsClarity) {
            toolsClarity.setText(clarityNames.get(PrefsStore.getInstance().getClarity()));
        }
        showShareCode();
        // On the first view the callback is still null, because onViewCreated creates it after
        // this call. This block therefore runs only for a rebuilt view, where it restores the
        // buffering overlay and the pre-wait overlay.
        if (null != callback) {
            setControlWaitVisible(callback.isBuffering());
            if (callback.pendingIndex != -1) {
                callback.isPlayable(callback.pendingIndex);
            } else {
                controlPreWait.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private static final int MESSAGE_HIDE_CONTROLLER = 0;
    private static final int MESSAGE_HIDE_TOOLS = 1;
    
    /**
     * Handles the two delayed hide messages on the main thread; onDestroyView removes all pending
     * ones so none reach views of a destroyed layout.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_HIDE_CONTROLLER:
                hideControlsAnimated();
                break;
            
            case MESSAGE_HIDE_TOOLS:
                hideAllPanels();
                break;
            
            default:    
            }
        }
    };
    
    /**
     * Lists the activity's parts; the row count is read from the activity on each refresh, so
     * notifyDataSetChanged is enough after the part list changes.
     */
    private BaseAdapter partsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ((PlayerActivity)getActivity()).getPartCount();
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
            View ret = convertView;
            if (null == ret) {
                ret = LayoutInflater.from(getActivity()).inflate(R.layout.item_player_select_part, parent, false);
            }
            
            PlayerActivity activity = (PlayerActivity) getActivity();
            CheckedTextView textView = (CheckedTextView) ret.findViewById(R.id.text);
            // Rows are numbered from 1, e.g. position 0 with part name "Intro" shows "1 Intro".
            textView.setText((position + 1) + " " + activity.getPartName(position));
            
            // The checked row follows the ListView's checked position, which onDurationReady sets
            // when a part starts.
            boolean checked = position == listParts.getCheckedItemPosition();
            textView.setChecked(checked);
            
            return ret;
        }
    };
    
    /**
     * Row 0 is an on/off switch for automatic exercises; rows 1..n map to exercise position - 1.
     * Two view types keep a recycled switch row from being reused for an exercise row.
     */
    private BaseAdapter exerciseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return ((PlayerActivity) getActivity()).getExerciseCount() + 1;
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
            
            View ret = convertView;
            if (type == 0) {
                if (null == ret) {
                    ret = LayoutInflater.from(getActivity()).inflate(
                            R.layout.item_player_exercise_onoff, parent, false);
                } 
                TextView text = (TextView) ret.findViewById(R.id.text);
                
                // A negative user setting falls back to the server configuration
                int config = PrefsStore.getInstance().getExerciseStatus();
                StructConfig def = StructCache.getInstance().getConfig();
                // Example: a stored status of -1 with a loaded config whose open_exercise is 1
                // gives on; a stored 0 gives off and a stored 1 gives on, whatever the config
                // says.
                boolean isOn = config < 0 ? (    
                                def.isNew() ? (def.mBean.info.andriod.open_exercise > 0 ? true : false) : false) : 
                                    (config <= 0 ? false : true);
                
                // The label names the action the tap would take, so when exercises are on it shows
                // the "off" text.
                text.setText(isOn ? R.string.player_exercise_off : R.string.player_exercise_on);
            } else {
                if (null == ret) {
                    ret = LayoutInflater.from(getActivity()).inflate(R.layout.item_player_exercise, parent, false);
                }
                CheckedTextView textView = (CheckedTextView) ret.findViewById(R.id.text);
                PlayerActivity activity = (PlayerActivity) getActivity();
                StructExercise exercise = activity.getExercise();
                // Rows stay unfilled until the exercise data is loaded; a row is checked when the
                // activity reports its exercise id as free.
                if (exercise.isNew()) {
                    textView.setText(exercise.mBean.list.get(position - 1).question);
                    textView.setChecked(activity.isFreePart(exercise.mBean.list.get(position - 1).id));
                }
            }
            return ret;
        }
        
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    };
    
    /**
     * The check mark is set to the old status, so it ends up checked when barrage is off. The
     * text, like layoutToolbar's, names the action the next tap would take.
     */
    private View.OnClickListener barrageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == barrageSwitch) {
                hideAllPanels();
                boolean status = PrefsStore.getInstance().isBarrageEnabled();
                PrefsStore.getInstance().setBarrageStatus(!status);
                barrageSwitch.setChecked(status);
                barrageSwitch.setText(status ? R.string.player_barrage_on : R.string.player_barrage_off);
                onBarrageToggled(!status);
            }
        }
    };
    
    /**
     * Runs once per view, after its first layout, because measured heights are zero before it.
     * Each drop-down list is moved up by its own height so it sits hidden above its tab. The bars
     * are snapped away without animation.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Translation is relative to layout position, so moving a list up by its own measured
        // height puts its bottom edge at its original top.
        @Override
        public void onGlobalLayout() {
            if (!layoutDone) {
                controllerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                
                listClarity.setTranslationY(-listClarity.getMeasuredHeight());
                listParts.setTranslationY(-listParts.getMeasuredHeight());
                listBarrage.setTranslationY(-listBarrage.getMeasuredHeight());
                listExercise.setTranslationY(-listExercise.getMeasuredHeight());
                
                hideToolsPanel();
                hideControlsImmediately();
                
                layoutDone = true;
            }
        }
    };
    
    /**
     * Dispatches taps on the three lists by comparing parent with each list; every tap first
     * clears the pause icon and download view.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            stateIcon.setVisibility(View.GONE);
            downloadView.setVisibility(View.INVISIBLE);
            
            if (parent == listParts) {
                hideAllPanels();
                AppLog.debug(TAG, "click item " + position);
                
                // Plays the tapped part by list position; the adapter refresh redraws the check
                // marks.
                controller.playIndex(position);
                partsAdapter.notifyDataSetChanged();
            } else if (parent == listClarity) {
                hideAllPanels();
                PrefsStore.getInstance().setClarity(clarities.get(position));
                
                if (null != toolsClarity) {
                    toolsClarity.setText(clarityNames.get(PrefsStore.getInstance().getClarity()));
                }
                
                // Only a playing stream has its position saved. Clearing the map first means at
                // most one entry exists, for the current part, and getSavedPosition reads it once.
                int current = controller.getCurrentIndex();
                savedPositions.clear();
                if (callback.isPlayerPlaying()) {
                    savedPositions.put(current, callback.getCurrentPosition());
                }
                
                // isPlayable runs first and always returns true, but it shows the pre-wait overlay
                // and starts its animation. onPrepared then runs only when the chosen clarity is
                // missing for the current part, and it hides the overlay again.
                if (!callback.isPlayable(current) || !callback.isValidIndex(current)) {
                    callback.onPrepared();
                }
            } else if (parent == listExercise) {
                hideAllPanels();
                // Row 0 flips the switch: it stores 0 when automatic exercises are currently on
                // and 1 when off, so the stored value then overrides the server default.
                if (position == 0) {
                    int config = PrefsStore.getInstance().getExerciseStatus();
                    StructConfig def = StructCache.getInstance().getConfig();
                    boolean isOn = config < 0 ? (    
                                    def.isNew() ? (def.mBean.info.andriod.open_exercise > 0 ? true : false) : false) : 
                                        (config <= 0 ? false : true);
                    PrefsStore.getInstance().setExerciseStatus(isOn ? 0 : 1);
                    exerciseAdapter.notifyDataSetChanged();
                } else {
                    // Exercise rows are offset by the switch row, so position 3 opens exercise 2;
                    // false marks the dialog as opened by the user, not by playback time.
                    showExerciseDialog(position - 1, false);
                }
            }
        }
    };
    
    /**
     * Moving the selection inside a panel restarts the 10 s hide timer, so the tools stay open
     * while the user browses.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            if (parent == listClarity || parent == listParts || parent == listExercise) {
                scheduleToolsHide();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }   
    };
    
    public VideoPlayer getController() {
        return controller;
    }

    /**
     * seekTarget holds the time in ms computed during dragging and is applied only when the drag
     * stops.
     */
    private PlayerSeekBar.SeekListener seekListener = new PlayerSeekBar.SeekListener() {
        int seekTarget;
        
        @Override
        public void onStartSeek(ProgressBar bar) {
            
        }

        @Override
        public void onStopSeek(ProgressBar bar) {
            // After seeking, a paused player shows the play icon and download view again;
            // otherwise both overlays are removed.
            controller.seek(seekTarget);
            if (controller.isPaused()) {
                stateIcon.setImageResource(R.drawable.ic_course_play);
                stateIcon.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.VISIBLE);
            } else {
                stateIcon.setVisibility(View.GONE);
                downloadView.setVisibility(View.INVISIBLE);
            }
            seekToView.setVisibility(View.INVISIBLE);
            AppLog.debug(TAG, "stop seek");
        }

        @Override
        public void onSeeking(ProgressBar bar) {
            if (bottomVisible) {
                scheduleControlsHide();
            }
            if (null == callback) {
                return;
            }

            int duration = callback.getDuration();
            // The seek bar reports the drag point as secondary progress. Example: value 250, max
            // 1000, duration 600,000 ms gives seekTarget 150,000, and the label shows 02:30.
            int value = bar.getSecondaryProgress();
            seekTarget = (int) ((long) value * duration / progressBar.getMax());
            // The icon points forward when the drag point is ahead of current progress, otherwise
            // backward, including when they are equal.
            if (value > progressBar.getProgress()) {
                stateIcon.setImageResource(R.drawable.ic_player_forward);
            } else {
                stateIcon.setImageResource(R.drawable.ic_player_backword);
            }
            stateIcon.setVisibility(View.VISIBLE);
            seekToView.setVisibility(View.VISIBLE);
            int seconds = seekTarget / 1000;
            String timeText = String.format("%02d:%02d", seconds / 60, seconds % 60);
            seekToView.setText(timeText);
            // Centres the label over the target point: left 100, label width 80, value 250 of max
            // 1000 and bar width 1000 give 100 - 40 + 250 = 310. Multiplying before dividing keeps
            // the integer fraction from truncating to zero. The product is taken in long, because the
            // max becomes the duration in ms: an hour (3,600,000) times 1,000 px exceeds an int.
            int center = progressBar.getLeft() - seekToView.getWidth() / 2 + (int) ((long) value * 
                    progressBar.getWidth() / progressBar.getMax());
            seekToView.setTranslationX(center);
            
            AppLog.debug(TAG, "seeking to " + seekTarget + "; current " + progressBar.getProgress());
        }
    };
    
    /**
     * Null before the first bindViews, since buffering events can arrive from the player at any
     * time.
     */
    private void setControlWaitVisible(boolean visible) {
        if (controlWait != null) {
            controlWait.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
    
    /**
     * Restarts the 10 s hide timer and slides both bars back to zero translation; cancelling first
     * keeps a running hide animation from fighting this one.
     */
    private void showBottomControls() {
        if (controllerView == null || bottomVisible) {
            return;
        }
        scheduleControlsHide();
        bottomVisible = true;
        progressBar.setFocusable(true);
        progressBar.requestFocus();
        
        controlTop.animate().cancel();
        controlBottom.animate().cancel();
        
        controlTop.animate().translationY(0).start();
        controlBottom.animate().translationY(0).start();
    }
    
    /**
     * Slides the top bar up and the bottom bar down by their own heights, back to the offsets
     * hideControlsImmediately sets without animation.
     */
    private void hideControlsAnimated() {
        if (controllerView == null || !bottomVisible) {
            return;
        }
        bottomVisible = false;
        progressBar.clearFocus();
        progressBar.setFocusable(false);

        controlTop.animate().cancel();
        controlBottom.animate().cancel();

        controlTop.animate().translationY(-controlTop.getMeasuredHeight()).start();
        controlBottom.animate().translationY(controlBottom.getMeasuredHeight()).start();
    }
    
    private void hideControlsImmediately() {
        if (controllerView == null) {
            return;
        }
        
        bottomVisible = false;
        progressBar.clearFocus();
        progressBar.setFocusable(false);

        controlTop.setTranslationY(-controlTop.getMeasuredHeight());
        controlBottom.setTranslationY(controlBottom.getMeasuredHeight());
    }
    
    /**
     * The other three panels are closed before the state check, so at most one list is slid down
     * at a time.
     */
    private void showPartsPanel() {
        hideClarityPanel();
        hideBarragePanel();
        hideExercisePanel();
        
        if (panelState == 0) {
            return;
        }
        scheduleToolsHide();
        
        panelState = 0;
        listParts.setFocusable(true);
        listParts.requestFocus();
        toolsPart.setSelected(true);
        listParts.animate().cancel();
        listParts.animate().translationY(0).start();
    }
    
    private void hidePartsPanel() {
        if (panelState != 0) {
            return;
        }
        
        panelState = -1;
        listParts.clearFocus();
        listParts.setFocusable(false);
        toolsPart.setSelected(false);
        listParts.animate().cancel();
        listParts.animate().translationY(-listParts.getMeasuredHeight()).start();
    }
    
    /**
     * Refreshes the rows before showing them, so the switch label and free marks match the current
     * settings and data.
     */
    private void showExercisePanel() {
        hideBarragePanel();
        hideClarityPanel();
        hidePartsPanel();
        
        if (panelState == 1) {
            return;
        }
        scheduleToolsHide();
        
        panelState = 1;
        exerciseAdapter.notifyDataSetChanged();
        listExercise.setFocusable(true);
        listExercise.requestFocus();
        toolsExercise.setSelected(true);
        listExercise.animate().cancel();
        listExercise.animate().translationY(0).start();
    }
    
    private void hideExercisePanel() {
        if (panelState != 1) {
            return;
        }
        
        panelState = -1;
        listExercise.clearFocus();
        listExercise.setFocusable(false);
        toolsExercise.setSelected(false);
        listExercise.animate().cancel();
        listExercise.animate().translationY(-listExercise.getMeasuredHeight()).start();
    }
    
    /**
     * Barrage has no tab highlight; only the switch takes focus, and it also has no row adapter.
     */
    private void showBarragePanel() {
        hideClarityPanel();
        hidePartsPanel();
        hideExercisePanel();
        
        if (panelState == 3) {
            return;
        }
        scheduleToolsHide();
        
        panelState = 3;
        barrageSwitch.setFocusable(true);
        barrageSwitch.requestFocus();
        listBarrage.animate().cancel();
        listBarrage.animate().translationY(0).start();
    }
    
    private void hideBarragePanel() {
        if (panelState != 3) {
            return;
        }
        
        panelState = -1;
        barrageSwitch.clearFocus();
        barrageSwitch.setFocusable(false);
        listBarrage.animate().cancel();
        listBarrage.animate().translationY(-listBarrage.getMeasuredHeight()).start();
    }
    

    /**
     * The clarity tab is highlighted by the selected state while its list is open.
     */
    private void showClarityPanel() {
        hidePartsPanel();
        hideBarragePanel();
        hideExercisePanel();
        
        if (panelState == 2) {
            return;
        }
        scheduleToolsHide();
        
        panelState = 2;
        listClarity.setFocusable(true);
        listClarity.requestFocus();
        toolsClarity.setSelected(true);
        listClarity.animate().cancel();
        listClarity.animate().translationY(0).start();
    }
    
    private void hideClarityPanel() {
        if (panelState != 2) {
            return;
        }
        
        panelState = -1;
        listClarity.clearFocus();
        listClarity.setFocusable(false);
        toolsClarity.setSelected(false);
        listClarity.animate().cancel();
        listClarity.animate().translationY(-listClarity.getMeasuredHeight()).start();
    }
    
    /**
     * Used after a part is prepared: unlike showBottomControls it ignores bottomVisible, snaps the
     * bars in without animation and hides them after 5 s instead of 10 s.
     */
    private void showBottomBriefly() {
        if (controllerView == null) {
            return;
        }
        
        postHideControls(5000);
        
        bottomVisible = true;
        progressBar.setFocusable(true);
        progressBar.requestFocus();
        
        controlTop.setTranslationY(0);
        controlBottom.setTranslationY(0);
    }
    
    /**
     * Removing queued hide messages before sending makes this a restart of one timer, so the bars
     * hide a full delay after the latest call.
     */
    private void postHideControls(long delay) {
        Message msg = handler.obtainMessage(MESSAGE_HIDE_CONTROLLER);
        handler.removeMessages(MESSAGE_HIDE_CONTROLLER);
        handler.sendMessageDelayed(msg, delay);
    }
    
    private void scheduleControlsHide() {
        postHideControls(10000);
    }
    
    /**
     * toolsVisible is cleared first, so a second call, such as the delayed hide after a manual
     * close, returns at once.
     */
    private void hideAllPanels() {
        if (controllerView == null || !toolsVisible) {
            return;
        }
        toolsVisible = false;
        
        hideClarityPanel();
        hideBarragePanel();
        hidePartsPanel();
        hideExercisePanel();
        
        panelState = -1;
        controlTools.animate().cancel();
        controlTools.animate().translationY(-controlTools.getMeasuredHeight()).start();
    }
    
    /**
     * Restarts the 10 s tools hide timer the same way postHideControls restarts the bar timer.
     */
    private void scheduleToolsHide() {
        Message msg = handler.obtainMessage();
        handler.removeMessages(MESSAGE_HIDE_TOOLS);
        msg.what = MESSAGE_HIDE_TOOLS;
        handler.sendMessageDelayed(msg, 10000);
    }
    
    /**
     * Snaps the tools row away without animation and drops focus from the lists, used by the first
     * layout pass and when the bars are hidden.
     */
    private void hideToolsPanel() {
        if (controllerView == null) {
            return;
        }
        toolsVisible = false;
        
        listClarity.clearFocus();
        listClarity.setFocusable(false);
        listParts.clearFocus();
        listParts.setFocusable(false);
        barrageSwitch.clearFocus();
        barrageSwitch.setFocusable(false);
        
        controlTools.setTranslationY(-controlTools.getMeasuredHeight());
    }
    
    /**
     * Opening the tools row always opens the parts panel too, so there is always an active panel
     * to navigate from with left and right.
     */
    private void showToolsPanel() {
        if (controllerView == null || toolsVisible) {
            return;
        }
        
        scheduleToolsHide();
        
        toolsVisible = true;
        showPartsPanel();
        
        controlTools.animate().cancel();
        controlTools.animate().translationY(0).start();
    }
    
    /**
     * Pauses playback for the dialog and resumes on dismiss. Passing auto tells the dialog whether
     * playback time triggered it rather than a tap.
     */
    private void showExerciseDialog(int index, boolean auto) {
        stopPlayerIfNeeded();
        CoursePlayerActivity activity = (CoursePlayerActivity) getActivity();
        StructExercise exercise = activity.getExercise();
        SingleExerciseDialog dialog = new SingleExerciseDialog(getActivity(), exercise, activity.freeFlags, index, auto);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resumeIfPaused();
            }
        });
        dialog.show();
    }
    
    /**
     * Splits the screen width into sixths: with barrage, it gives a sixth each to barrage and
     * clarity, two to exercises and the rest to parts; without barrage, clarity takes two sixths.
     * Lists are shifted right by the same offsets so each drops below its tab.
     */
    private void layoutToolbar() {
        boolean hideBarrage = DeviceChannel.isXiaomi();
        toolsBarrage.setVisibility(hideBarrage ? View.GONE : View.VISIBLE);
        listBarrage.setVisibility(hideBarrage ? View.GONE : View.VISIBLE);

        boolean barrageEnabled = PrefsStore.getInstance().isBarrageEnabled() && !hideBarrage;
        // Checked means barrage is off, matching barrageClickListener; when barrage is hidden it
        // always counts as off.
        barrageSwitch.setChecked(!barrageEnabled);
        barrageSwitch.setText(barrageEnabled ? R.string.player_barrage_off : R.string.player_barrage_on);
        
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm  = new DisplayMetrics(); 
        Display display = wm.getDefaultDisplay(); 
        display.getMetrics(dm);
        int screenWidth = dm.widthPixels; 
        
        android.view.ViewGroup.LayoutParams params = qrCode.getLayoutParams();
        // Example: a 1920 px screen gives 320 px minus twice the normal gap, so the code fits
        // inside one sixth-wide column.
        params.height = screenWidth / 6 - getResources().getDimensionPixelSize(R.dimen.gap_normal) * 2;
        
        if (!hideBarrage) {
            toolsClarity.getLayoutParams().width = screenWidth / 6;

            toolsBarrage.getLayoutParams().width = screenWidth / 6;
            toolsExercise.getLayoutParams().width = screenWidth / 6 * 2;
            // Parts take what is left after four sixths, which also absorbs rounding. On 1920 px
            // that is 1920 - 1280 = 640.
            toolsPart.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;
            
            listClarity.getLayoutParams().width = screenWidth / 6;
            listBarrage.getLayoutParams().width = screenWidth / 6;
            listExercise.getLayoutParams().width = screenWidth / 6 * 2;
            listParts.getLayoutParams().width = screenWidth / 6 * 2;
            
            // Barrage has no shift, so it sits at x = 0; clarity starts one sixth in, exercises
            // two sixths and parts four sixths. On 1920 px that is 320, 640 and 1280.
            listClarity.setTranslationX(screenWidth / 6 * 1);
            listExercise.setTranslationX(screenWidth / 6 * 2);
            listParts.setTranslationX(screenWidth / 6 * 4);
        } else {
            
            toolsClarity.getLayoutParams().width = screenWidth / 6 * 2;
            toolsExercise.getLayoutParams().width = screenWidth / 6 * 2;
            toolsPart.getLayoutParams().width = screenWidth - screenWidth / 6 * 4;
            
            listClarity.getLayoutParams().width = screenWidth / 6 * 2;
            listExercise.getLayoutParams().width = screenWidth / 6 * 2;
            listParts.getLayoutParams().width = screenWidth / 6 * 2;
            
            listExercise.setTranslationX(screenWidth / 6 * 2);
            listParts.setTranslationX(screenWidth / 6 * 4);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clarity keys map to display names; bindViews, switchClarity and the adapter read this
        // map, so it must be filled before the first view.
        clarityNames = StructUrl.getClarityMap(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }
    
    /**
     * Clears the player's queued messages and this fragment's hide timers, so neither touches
     * views after they are gone.
     */
    @Override
    public void onDestroyView() {
        recycleQrCode();
        controller.clearMessages();
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
    
    /**
     * Pauses only a stream that is actually playing, so onResume can resume it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (callback != null && controller != null) {
            if (callback.isPlayerPlaying() && !controller.isPaused()) {
                stopPlayerIfNeeded();
            }
        }
    }
    
    /**
     * Resumes whenever the controller is paused, so a stream paused by the user before leaving
     * also resumes on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (callback != null && controller != null && controller.isPaused()) {
            resumeIfPaused();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        
        // The controller is built once on the first view's surface; later views reuse the same
        // controller and callback.
        if (null == controller) {
            controller = new VideoPlayer(surface);
            callback = new PlayerCallback(controller);
            controller.setCallback(callback);
        }
    }
    
    /**
     * Receives VideoPlayer events and writes them to this fragment's views and to the hosting
     * PlayerActivity. Most methods cast getActivity(), so events are expected only while the
     * fragment is attached.
     */
    protected class PlayerCallback extends VideoPlayer.PlaybackCallback {
        /**
         * -1 means no part is waiting to load; onPrepared resets it, and bindViews replays the
         * pre-wait overlay for any other value.
         */
        private int pendingIndex = -1;
        private ObjectAnimator waitAnimator;
        
        public PlayerCallback(VideoPlayer controller) {
            super(controller);
        }
        
        /**
         * A position saved at a clarity switch wins once and is then discarded; otherwise the
         * activity supplies the start position.
         */
        @Override
        public int getSavedPosition(int index) {
            if (savedPositions.containsKey(index)) {
                int ret = savedPositions.get(index);
                savedPositions.clear();
                return ret;
            } else {
                return ((PlayerActivity) getActivity()).getStartPosition(index);
            }
        } 

        /**
         * Playback has started, so the pause icon and download view are cleared and the parts list
         * is redrawn to move the check mark.
         */
        @Override
        public void onStart() {
            stateIcon.setVisibility(View.GONE);
            downloadView.setVisibility(View.INVISIBLE);
            partsAdapter.notifyDataSetChanged();
            onPlayStarted();
        }
        
        @Override
        public void onStop() {
            onStalled();
        }
        
        /**
         * Always returns true. It shows the "next" title and slides the waiting bar across its
         * parent's width every 2 s, restarting until onPrepared or the next call cancels it.
         */
        @Override
        public boolean isPlayable(int index) {
            controlPreWait.setVisibility(View.VISIBLE);
            String title = ((PlayerActivity) getActivity()).getPartTitle(index);
            if (title != null && titleView != null) {
                titleView.setText(title);
            }
            nextTitleView.setText(getString(R.string.player_next_video) + title);
            PropertyValuesHolder holder = PropertyValuesHolder.ofFloat(
                "translationX", 0, ((ViewGroup)preWait.getParent()).getWidth());
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(preWait, holder);
            anim.setRepeatMode(ObjectAnimator.RESTART);
            anim.setRepeatCount(ObjectAnimator.INFINITE);
            anim.setDuration(2000);
            if (waitAnimator != null) {
                waitAnimator.cancel();
            }
            waitAnimator = anim;
            anim.start();
            return true;
        }
        
        /**
         * Asks the activity to request the part at the stored clarity; a false result makes the
         * clarity tap handler call onPrepared itself.
         */
        @Override
        public boolean isValidIndex(int index) {
            PlayerActivity activity = (PlayerActivity) getActivity();
            if (activity.requestPart(PrefsStore.getInstance().getClarity(), index)) {
                return true;
            }
            return false;
        }
        
        /**
         * Hides the loading overlay, stops its animation and briefly shows the bars so the new
         * part's title and time are visible.
         */
        @Override
        public void onPrepared() {
            controlPreWait.setVisibility(View.INVISIBLE);
            if (waitAnimator != null) {
                waitAnimator.cancel();
            }
            showBottomBriefly();
            pendingIndex = -1;
        }
        
        @Override
        public void onCompleteIndex(int index) {
            onPlayComplete();
        }
        
        /**
         * The duration guard keeps the progress division from dividing by zero. The second argument is
         * the value shown first in the time text and is the one used as the position for the
         * exercise check.
         */
        @Override
        public void onSeek(int duration, int position, boolean progressChanged) {
            int seconds = position / 1000;

            int min = seconds / 60;
            int sec = seconds % 60;
            
            int totalSeconds = duration / 1000;
            
            int totalMin = totalSeconds / 60;
            int totalSec = totalSeconds % 60;
            
            timeView.setText(String.format("%02d:%02d / %02d:%02d", min, sec, totalMin, totalSec));
            
            if (duration > 0) {
                int progress = (int) ((long) progressBar.getMax() * position / duration);
                progressBar.setProgress(progress);
                progressBar.setMax(duration);
                progressBar.invalidate();
            }
            
            if (progressChanged) {
                onProgressUpdate(position);
            }
            
            // Same on/off rule as the switch row: a negative stored status uses the server
            // default, otherwise any value above zero means on.
            int config = PrefsStore.getInstance().getExerciseStatus();
            StructConfig def = StructCache.getInstance().getConfig();
            boolean isOn = config < 0 ? (    
                            def.isNew() ? (def.mBean.info.andriod.open_exercise > 0 ? true : false) : false) : 
                                (config <= 0 ? false : true);
            if (isOn) {
                // findExerciseIndex records each match, so a part's exercise opens automatically
                // once even though onSeek fires repeatedly near its time.
                int index = findExerciseIndex(position);
                if (index != -1) {
                    showExerciseDialog(index, true);
                }    
            }
        }
        
        @Override
        public int getStartIndex() {
            return ((PlayerActivity) getActivity()).getInitialPart();
        }
        
        @Override
        public int getCount() {
            return ((PlayerActivity) getActivity()).getPartCount();
        }

        public void onResume() {
        }

        /**
         * Shows the play icon and download view as a paused state; stateIcon is null until a view
         * has been bound.
         */
        @Override
        public void onPause() {
            if (stateIcon != null) {
                stateIcon.setImageResource(R.drawable.ic_course_play);
                stateIcon.setVisibility(View.VISIBLE);
                downloadView.setVisibility(View.VISIBLE);
            }
            onPlayStopped();
        }

        @Override
        public void onBufferingEnd() {
            setControlWaitVisible(false);
            onBufferEnded();
        }

        @Override
        public void onBufferingStart() {
            // The speed label is reset at every buffering start and then updated by onSetSpeed.
            setControlWaitVisible(true);
            speedView.setText("0KB/s");
            onBufferStarted();
        }

        @Override
        public void onBufferingUpdate(int percent) {
        }

        @Override
        public void onSetSpeed(long bytesPerSecond) {
            DecimalFormat format = new DecimalFormat("#,###");
            speedView.setText(format.format(bytesPerSecond) + "KB/s");
        }

        /**
         * Leaves the player screen only in full screen, after the activity is told to change the
         * screen orientation.
         */
        @Override
        public void onPlaylistEnd() {
            PlayerActivity activity = (PlayerActivity) getActivity();
            activity.changeScreenOrientation(false);
            if (activity.isFullScreen()) {
                activity.exitPlayer();
            }
        }
        
        @Override
        public void onPlayRecord(int index, int duration, int position, int ticks) {
            // Records of 0 ticks are not passed to the activity.
            if (ticks == 0) {
                return;
            }
            PlayerActivity activity = (PlayerActivity) getActivity();
            activity.onProgressReport(index, duration, position, ticks);
        }
        
        @Override
        public void onPlayRecordDetail(int index, int position,
                int duration, int elapsed, int stalled) {
            // Clears the exercise marks for the finished part; onDurationReady sets them again for
            // the next part.
            progressBar.setPoints(null);
            PlayerActivity activity = (PlayerActivity) getActivity();
            activity.onPartEnd(index, position, duration, elapsed, stalled);
        }

        @Override
        public void onInterupted(int index) {
            onInterrupted();
        }

        @Override
        public void onDurationReady(int index, int duration) {
            onPartSelected(index, duration);
            PlayerActivity activity = (PlayerActivity) getActivity();
            activity.onPartPlay(index, duration);
            listParts.setItemChecked(index, true);
            listParts.smoothScrollToPosition(index);
            updateExercisePoints();
        }
    };
    
    /**
     * Shows clarity display names; the checked row comes from the ListView, which switchClarity
     * updates.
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
            View ret = convertView;
            if (null == ret) {
                ret = LayoutInflater.from(getActivity()).inflate(R.layout.item_player_clarity, parent, false);
            }
            String clarity = (String) getItem(position);
            CheckedTextView textView = (CheckedTextView) ret.findViewById(R.id.text);
            textView.setText(clarityNames.get(clarity));
            textView.setChecked(position == listClarity.getCheckedItemPosition());
            return ret;
        }
    }
    
    /**
     * Back closes the innermost open layer first: an open panel, then the bars. False lets the
     * caller handle back normally.
     */
    public boolean handleBackPress() {
        if (panelState != -1) {
            hideAllPanels();
            return true;
        } else if (bottomVisible) {
            hideControlsAnimated();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Refreshes the part rows first, since the count may have changed, then plays the given index
     * if a controller exists.
     */
    public void resetPlayList(int startIndex) {
        partsAdapter.notifyDataSetChanged();
        if (null != controller) {
            AppLog.debug(TAG, "reset play list, index = " + startIndex);
            controller.playIndex(startIndex);
        }
    }
    
    /**
     * Part index to exercise times in ms already shown automatically, so each exercise opens once
     * per part.
     */
    private HashMap<Integer, ArrayList<Integer>> shownExerciseTimes = new HashMap<Integer, ArrayList<Integer>>();
    
    /**
     * Marks each exercise on the seek bar in ms; the bar's max becomes the duration in onSeek, so
     * marks and progress share one scale.
     */
    public void updateExercisePoints() {    
        PlayerActivity activity = (PlayerActivity) getActivity();
        StructExercise exercise = activity.getExercise();
        if (exercise.isNew() && callback.duration > 0) {
            int[] points = new int[exercise.mBean.list.size()];
            for (int i = 0; i < exercise.mBean.list.size(); ++i) {
                // Times are whole seconds stored as strings, e.g. "90" becomes 90,000 ms; a
                // non-numeric string throws NumberFormatException.
                points[i] = Integer.valueOf(exercise.mBean.list.get(i).time) * 1000;
            }
            progressBar.setPoints(points);
        }
    }
    
    // Returns the exercise due within half a second of msec, each shown at most once per part
    private int findExerciseIndex(int msec) {
        PlayerActivity activity = (PlayerActivity) getActivity();
        StructExercise exercise = activity.getExercise();
        if (exercise.isNew()) {
            // Already-shown times for the current part; null until the first exercise in that part
            // is shown.
            ArrayList<Integer> points = shownExerciseTimes.get(controller.getCurrentIndex());
            for (int i = 0; i < exercise.mBean.list.size(); ++i) {
                StructExercise.StructBean.ItemBean bean = exercise.mBean.list.get(i);
                int time = Integer.valueOf(bean.time) * 1000;
                // Window of ±500 ms: at msec 30,200 an exercise at 30 s (30,000) matches, one at
                // 29 s is skipped, and one at 31 s ends the search. Stopping there relies on the
                // list being in ascending time order.
                if (time < msec - 500) {
                    continue;
                } else if (time > msec + 500) {
                    return -1;
                }
                // Only an exercise whose id the activity reports as locked opens automatically;
                // any other match inside the window ends the search with -1.
                if (activity.isPartLocked(bean.id)) {
                    if (points != null && points.contains(time)) {
                        return -1;
                    }
                    if (points == null) {
                        points = new ArrayList<Integer>();
                        shownExerciseTimes.put(controller.getCurrentIndex(), points);
                    }
                    points.add(time);
                    return i;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }
    
    /**
     * True means the key was used. Left and right return false when no panel is open and the bars
     * are already shown, so the caller can handle them.
     */
    protected boolean handleKeyEvent(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Up and down, like Menu, swap the bars for the tools row, which opens on the parts panel.
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            hideControlsImmediately();
            showToolsPanel();
            break;
        // Left walks the tabs right to left: parts, exercises, clarity, then barrage when it isn't
        // hidden. Right walks back the other way. With no panel open, either key just shows the
        // bars.
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (panelState != -1) {
                if (panelState == 0) {
                    showExercisePanel();
                } else if (panelState == 1) {
                    showClarityPanel();
                } else if (panelState == 2) {
                    if (!DeviceChannel.isXiaomi()) {
                        showBarragePanel();
                    }
                }
            } else {
                if (!bottomVisible) {
                    showBottomControls();
                } else {
                    return false;
                }
            }
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (panelState != -1) {
                if (panelState == 1) {
                    showPartsPanel();
                } else if (panelState == 2) {
                    showExercisePanel();
                } else if (panelState == 3) {
                    showClarityPanel();
                }
            } else {
                if (!bottomVisible) {
                    showBottomControls();
                } else {
                    return false;
                }
            }
            break;
        // Toggles playback; pausing also shows the bars so the position is visible.
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
            if (callback.isPlayerPlaying()) {
                controller.pause();
                showBottomControls();
            } else {
                controller.resume();
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            hideControlsImmediately();
            showToolsPanel();
            break;
        default:
            return false;
        }
        return true;
    }
    
    public String getCurrentClarity() {
        return PrefsStore.getInstance().getClarity();
    }
    
    public boolean isPaused() {
        return controller.isPaused();
    }
    
    public void setEnableShare(boolean share) {
        
    }
    
    /**
     * Pauses only a playing, unpaused stream; callers such as onPause and the exercise dialog rely
     * on it doing nothing otherwise.
     */
    public void stopPlayerIfNeeded() {
        if (callback.isPlayerPlaying() && !controller.isPaused()) {
            controller.pause();
        }
    }
    
    /**
     * Call after exercise data changes: it redraws the seek-bar marks and the exercise rows.
     */
    public void refreshExercises() {
        updateExercisePoints();
        exerciseAdapter.notifyDataSetChanged();
    }
}
