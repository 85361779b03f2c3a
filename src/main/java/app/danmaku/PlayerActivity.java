/*
 * Hosts a PlayerFragment inside a container view and switches between two layouts. In portrait the
 * container is 9/16 of the screen width tall and the info view is shown; in landscape the
 * container fills its parent, the info view is hidden and the window is full screen. Many hook
 * methods do nothing or return null, 0 or false so that subclasses can supply content, progress
 * and access logic. initContainer must run first, because back presses, key events and playback
 * calls use the fragment it attaches. The inner OrientationHelper reads sensor angles and uses its
 * flags to keep a manual toggle from being undone before the device is turned to match.
 */
package app.danmaku;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;

import app.activity.TrackedFragmentActivity;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.struct.impl.StructExercise;

public class PlayerActivity extends TrackedFragmentActivity{
	public static final String TAG = PlayerActivity.class.getName();
	public View playerContainer;
	/**
	 * Shown in portrait and hidden in landscape; it may stay null.
	 */
	public View infoView;
	public PlayerFragment playerFragment;
	
	/**
	 * Created on the first enableOrientationChange(true) and kept after that.
	 */
	public OrientationHelper orientationListener;
	/**
	 * When true, initContainer leaves the orientation listener off, and exiting with back needs a
	 * second press.
	 */
	public boolean fullScreen;
	public int containerId;
	/** 是不是可以分享  */
	public boolean shareEnabled = false;
	/**
	 * Set in onCreate; onDestroy turns the time since then into watch seconds.
	 */
	public long startTime;
	/**
	 * Time of the back press that showed the press-again toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	public long lastBackPressTime;
	
	/**
	 * Called once by attachFragment; override it to host a different fragment.
	 */
	public PlayerFragment createFragment() {
	    return new PlayerFragment();
	}
	
	/**
	 * This method and the no-op or default-returning methods after it are hooks for subclasses;
	 * here they report nothing, null, 0 or false.
	 */
	public void onSeekChanged(int position, int duration, int width, int height) {}
	
	public void onItemSelected(int id, int groupIndex) {}
	
	public void onPlayerEvent(int what, int mode, int status, int position, int duration) {}
	
	public String getPlayUrlAt(int position) {
	    return null;
	}
	
	public StructExercise getExercise(){
		return null;
	}
	
	public void onDownload(int index){
		
	}
	
	public void onShare(int index){
		
	}
	
	public void onGood(int index){
		
	}
	
	public void onFavourite(int index){
		
	}
	
	public void playIndex(int index){
		playerFragment.getController().playIndex(index);
	}
	
	public void resetPlayList(int index){
		playerFragment.resetPlayList(index);
	}
	
	public void recordWatchTime(int seconds){
		
	}
	
	public int getStartPosition(int index){
		return 0;
	}
	
	public String getPartTitle(int index){
		return null;
	}
	
	public String getPartName(int index){
		return null;
	}
	
	public int getExerciseCount(){
		return 0;
	}
	
	public int getInitialPart(){
		return 0;
	}
	
	public void onPartPlay(int index, int duration){
		
	}
	
	public void onProgressReport(int index, int duration, int position, int ticks){
		
	}
	
	public void onPartEnd(int index, int position, int duration, int elapsed, int stalled){
		
	}
	
	public boolean requestPart(String key, int index){
		return false;
	}
	
	public boolean isFreePart(String key){
		return false;
	}
	
	public boolean isPartLocked(String key){
		return false;
	}
	
	/**
	 * Order matters: the container and flags are set before the layout methods read them, and the
	 * fragment is attached last into the same container id.
	 */
	public void initContainer(int containerId, boolean fullScreen) {
	    this.playerContainer = findViewById(containerId);
	    this.containerId = containerId;
	    this.fullScreen = fullScreen;
	    if (!this.fullScreen) {
	        enableOrientationChange(true);
	    }
	
	    if (this.fullScreen) {
	        setLandscapeLayout();
	    } else {
	        setPortraitLayout();
	    }
	
	    attachFragment();
	}
	
	public void addItem(String url, String clarity) {
	    // Forwards the url and clarity to the fragment's switchClarity.
	    playerFragment.switchClarity(url, clarity);
	}
	
	public void setClarities(List<String> clarities) {
	    playerFragment.setClarities(clarities);
	}
	
	public String getPlayUrl() {
	    return playerFragment.getCurrentClarity();
	}
	
	public boolean isUrlValid(String url) {
	    return false;
	}
	
	public boolean canPlay(String media) {
	    return false;
	}
	
	public boolean canPlay(String media, int position) {
	    return false;
	}
	
	public int getDuration() {
	    return 0;
	}
	
	public int getPlayIndex() {
	    return 0;
	}
	
	public int getPartCount() {
	    return 0;
	}
	
	
	public String getTitle(int groupPosition) {
	    return null;
	}
	
	public void changeScreenOrientation(final boolean isLandscape) {
	    if (orientationListener != null) {
	        // Toggles only when the tracked state differs. For example, tracked landscape with
	        // isLandscape false flips to portrait, while tracked portrait stays as it is.
	        if (orientationListener.isLandscape() != isLandscape) {
	            toggleOrientation();
	        }
	    }
	}
	
	public void enableOrientationChange(boolean enable) {
	    if (enable) {
	        if (orientationListener == null) {
	            orientationListener = new OrientationHelper(this);
	        }
	        orientationListener.enable();
	    } else if (orientationListener != null) {
	        orientationListener.disable();
	    }
	}
	
	public boolean isFullScreen() {
	    return fullScreen;
	}
	
	public void exitPlayer() {
	    finish();
	}
	
	@Override
	public void finish(){
		super.finish();
		// Runs after super.finish so the fade pair is used for the exit transition.
		overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
	}
	
	public void handleExit() {
	    // A paused player is resumed instead of closed, so this call only exits while playing.
	    if (playerFragment.isPaused()) {
	        playerFragment.resumeIfPaused();
	    } else {
	        finish();
	    }
	}
	
	public void attachFragment() {
	    // This guard makes attaching idempotent, so a second initContainer keeps the existing
	    // fragment.
	    if (playerFragment != null) {
	        return;
	    }
	    playerFragment = createFragment();
	    playerFragment.setEnableShare(shareEnabled);
	    // commitAllowingStateLoss lets the add go through even after the activity state has been
	    // saved.
	    getSupportFragmentManager().beginTransaction().add(containerId, playerFragment).commitAllowingStateLoss();
	}
	
	/**
	 * 设置播放器到横屏
	 */
	public void setLandscapeLayout() {
	    if (this.infoView != null) {
	        this.infoView.setVisibility(View.GONE);
	    }
	
	    // The info view is already hidden when this early return happens.
	    if (playerContainer == null) {
	        Log.e(TAG, "player container not set yet");
	        return;
	    }
	
	    ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
	    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    playerContainer.setLayoutParams(params);
	}
	/**
	 * 设置播放器到竖屏
	 */
	public void setPortraitLayout() {
	    if (this.infoView != null) {
	        this.infoView.setVisibility(View.VISIBLE);
	    }
	
	    if (playerContainer == null) {
	        Log.e(TAG, "player container not set yet");
	        return;
	    }
	
	    ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metric = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metric);
	    // Multiplying before dividing keeps precision: width 1080 gives 9720/16 = 607. Only the
	    // height changes, so any width set in landscape stays.
	    int height = metric.widthPixels * 9/16;
	
	    params.height = height;
	    playerContainer.setLayoutParams(params);
	}
	/**
	 * 切换方向
	 */
	public void toggleOrientation() {
	    enableOrientationChange(true);
	    // Pending marks a manual switch, so sensor readings that disagree are ignored until one
	    // matches.
	    orientationListener.setPending(true);
	    if (!orientationListener.isLandscape()) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        orientationListener.setLandscape(true);
	        // Portrait readings cannot clear pending now until a landscape reading arrives.
	        orientationListener.setPortraitAllowed(false);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        orientationListener.setLandscape(false);
	        // With autoRotate false, landscape readings cannot clear pending until a portrait
	        // reading arrives.
	        orientationListener.setAutoRotate(false);
	    }
	}
	
	@Override
	public void onBackPressed() {
	    // The fragment gets the first chance to consume back.
	    if (playerFragment.handleBackPress()) {
	        return;
	    }
	
	    if (fullScreen) {
	        long now = System.currentTimeMillis();
	        // For example, a press 1500 ms after the toast falls through to exit, while one at
	        // 2500 ms shows the toast again and resets the time.
	        if (now - lastBackPressTime > 2000) {
	            lastBackPressTime = now;
	            Toast.makeText(this, R.string.player_press_again, Toast.LENGTH_SHORT).show();
	            return;
	        }
	    } else if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
	        changeScreenOrientation(false);
	        return;
	    }
	
	    //先释放播放器
	    playerFragment.releaseController();
	    super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	
	    int currentOrientation = newConfig.orientation;
	    switch (currentOrientation) {
	    case Configuration.ORIENTATION_LANDSCAPE:
	        Log.v(TAG, "orientation landscape");
	        WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        // Landscape hides the status bar by setting FLAG_FULLSCREEN; portrait clears only that
	        // bit.
	        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	        getWindow().setAttributes(attrs);
	
	        this.setLandscapeLayout();
	        break;
	
	    case Configuration.ORIENTATION_PORTRAIT:
	        Log.v(TAG, "orientation portrait");
	        attrs = getWindow().getAttributes();
	        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().setAttributes(attrs);
	
	        this.setPortraitLayout();
	        break;
	
	    // Other values, such as undefined, leave the layout as it is.
	    default:
	        break;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    startTime = System.currentTimeMillis();
	}
	
	@Override
	public void onDestroy() {
		// Integer division truncates, so 95400 ms is recorded as 95 seconds.
		recordWatchTime((int) ((System.currentTimeMillis() - startTime)/1000));
		// Stops sensor callbacks so that they do not request orientations after destroy.
		enableOrientationChange(false);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // A key the fragment consumes returns true and skips the default handling.
	    boolean result = playerFragment.handleKeyEvent(keyCode, event);
	    if (result) {
	        return result;
	    }
	    return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Declared non-static so it can call the activity's setRequestedOrientation; its four flags
	 * start in the portrait, auto-rotating state.
	 */
	public class OrientationHelper extends OrientationEventListener {
	    /**
	     * landscape is the tracked orientation; pending marks a manual toggle waiting for a
	     * matching reading; portraitAllowed and autoRotate decide which reading may clear it.
	     */
	    public boolean landscape;
	    public boolean pending;
	    public boolean portraitAllowed;
	    public boolean autoRotate;
	
	    public OrientationHelper(Context context) {
	        super(context);
	        landscape = false;
	        pending = false;
	        portraitAllowed = true;
	        autoRotate = true;
	    }
	
	    public boolean isLandscape() {
	        return landscape;
	    }
	
	    public void setPending(boolean pending) {
	        this.pending = pending;
	    }
	
	    public void setLandscape(boolean isLandscape) {
	        this.landscape = isLandscape;
	    }
	
	    public void setPortraitAllowed(boolean portraitAllowed) {
	        this.portraitAllowed = portraitAllowed;
	    }
	
	    public void setAutoRotate(boolean autoRotate) {
	        this.autoRotate = autoRotate;
	    }
	
	    @Override
	    public void onOrientationChanged(int orientation) {
	        // The upright band is 0 to 30 or 330 and above. Every other value enters this branch,
	        // including -1 when the device lies flat, but only 230 to 310 counts as landscape, so
	        // the other angles change nothing.
	        if (!((orientation >= 0 && orientation <= 30) || orientation >= 330)) {
	            if (orientation >= 230 && orientation <= 310) {//屏幕从正放旋转到横放
	                if (pending) { //标志位为真
	                    // Pending is cleared only after a toggle to landscape or while
	                    // auto-rotating, and this restores portraitAllowed for later upright
	                    // readings.
	                    if (landscape || autoRotate) {
	                        portraitAllowed = true;
	                        pending = false;
	                        landscape = true;
	                    }
	                } else {
	                    // With no pending toggle, a landscape reading rotates the screen once, and
	                    // later readings in this band do nothing.
	                    if (!landscape) {
	                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	                        landscape = true;
	                    }
	                }
	            }
	            return;
	        }
	
	        if (pending) {
	            // After a manual switch to landscape, landscape is true and portraitAllowed is
	            // false, so upright readings are ignored until a landscape reading has cleared
	            // pending.
	            if (!landscape || portraitAllowed) {
	                autoRotate = true;
	                pending = false;
	                landscape = false;
	            }
	        } else if (landscape) {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            landscape = false;
	        }
	    }
	}
}
