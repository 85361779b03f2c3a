/*
 * Persists user, config, background, ad and player settings in five private SharedPreferences
 * files, with typed getters and setters per key. Writes go through apply, so in-memory values
 * change at once and the disk write follows in the background. getInstance reaches the store
 * through the application, by way of the static appRef that each constructor sets. A PrefsStore
 * must therefore be built before getInstance or any method using appRef is called. Changing the
 * barrage or exercise setting also reports the new value to analytics.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.ref.WeakReference;

import app.analytics2.AnalyticsEvents;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.app.EduApplication;

/**
 * 数据存储
 */
public class PrefsStore {

    /**
     * Set by init only while null; getInstance does not read this field.
     */
    public static PrefsStore instance;
    /**
     * Read through get() by getInstance and by the methods that need a Context, so it must still
     * hold the application when they run.
     */
    public static WeakReference<EduApplication> appRef;
    // 用户信息
    public SharedPreferences userInfoPrefs;
    // 配置信息
    public SharedPreferences configPrefs;
    // 自定义背景图
    public SharedPreferences autoBgPrefs;
    // 广告
    public SharedPreferences adPrefs;
    // 播放器
    public SharedPreferences playerPrefs;

    /**
     * Every construction replaces the shared appRef.
     */
    public PrefsStore(EduApplication context) {
        this.userInfoPrefs = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        this.configPrefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.autoBgPrefs = context.getSharedPreferences("autoBg", Context.MODE_PRIVATE);
        this.adPrefs = context.getSharedPreferences("ad", Context.MODE_PRIVATE);
        this.playerPrefs = context.getSharedPreferences("player", Context.MODE_PRIVATE);
        appRef = new WeakReference<EduApplication>(context);
    }

    /**
     * Calling init again keeps the first instance and ignores the later context.
     */
    public static void init(EduApplication context) {
        if (instance == null) {
            instance = new PrefsStore(context);
        }
    }

    /**
     * Returns whatever the application's getDataStore returns, not the instance field.
     */
    public static PrefsStore getInstance() {
        return appRef.get().getDataStore();
    }

    /**
     * Keeps the text after the last '/' or '\\'. For example, "a/b/c.jpg" gives idx 3, incremented
     * to 4, so the result is "c.jpg". A key with no separator is returned whole (idx -1 becomes
     * 0). An empty key, or one ending in a separator, yields "autobg".
     */
    public final String extractFileName(String key) {
        int idx = Math.max(key.lastIndexOf('/'), key.lastIndexOf('\\'));
        if (++idx >= key.length()) {
            return "autobg";
        }

        return key.substring(idx);
    }

    public void clearAd() {
        adPrefs.edit().clear().apply();
    }

    public void clearSessionId() {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.remove("user_sessionid");
        editor.apply();
    }

    /**
     * Joins the auto-background folder's absolute path with that file name, so key "x/bg.png"
     * gives the folder path plus "/bg.png".
     */
    public String getAutoBgPath(String key) {
        String fileName = extractFileName(key);
        File autoDir = FileUtil.getDir(appRef.get(), ApiUrls.getAutoBgDir(), true);

        return autoDir.getAbsolutePath() + "/" + fileName;
    }

    /**
     * Index 0 is the stored ad string or null; index 1 is a Boolean has_show flag that defaults to
     * false. Callers must cast each element.
     */
    public Object[] getAdState() {
        return new Object[]{this.adPrefs.getString("ad", null), this.adPrefs.getBoolean("has_show", false)};
    }

    /**
     * Barrage defaults to on when never set.
     */
    public boolean isBarrageEnabled() {
        return this.playerPrefs.getBoolean("barrage", true);
    }

    public String getChannel() {
        return this.configPrefs.getString("channel", null);
    }

    public String getChannelCode() {
        return this.configPrefs.getString("channel_code", null);
    }

    public String getClarity() {
        return this.configPrefs.getString("clarity", "shd");
    }

    /**
     * -1 when never set. setExerciseStatus treats only values above 0 as enabled.
     */
    public int getExerciseStatus() {
        return this.playerPrefs.getInt("exercise", -1);
    }

    public String getFace() {
        // The face is stored per user: username "amy" reads key "face_amy". With no username
        // saved, the key becomes "face_null".
        String key = "face_" + getUsername();
        return this.userInfoPrefs.getString(key, null);
    }

    public String getInitSessionId() {
        return this.userInfoPrefs.getString("init_sessionid", null);
    }

    public String getNickname() {
        return this.userInfoPrefs.getString("nickname", null);
    }

    public String getUsername() {
        return this.userInfoPrefs.getString("username", null);
    }

    public int getLoginType() {
        // Defaults to 1 when no login type has been stored.
        return this.userInfoPrefs.getInt("logintype", 1);
    }

    public String getMacString() {
        return this.configPrefs.getString("mac", null);
    }

    public String getUserSessionId() {
        return this.userInfoPrefs.getString("user_sessionid", null);
    }

    public int getVersionCode() {
        return this.configPrefs.getInt("version", 0);
    }

    public void putFace(String face) {
        String key = "face_" + getUsername();
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putString(key, face);
        editor.apply();
    }

    public void putInitSessionId(String sessionId) {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putString("init_sessionid", sessionId);
        editor.apply();
    }

    public void putLoginType(int loginType) {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putInt("logintype", loginType);
        editor.apply();
    }

    public void putNickname(String nickname) {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putString("nickname", nickname);
        editor.apply();
    }

    public void putUserSessionId(String sessionId) {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putString("user_sessionid", sessionId);
        editor.apply();
    }

    public void putUsername(String username) {
        SharedPreferences.Editor editor = this.userInfoPrefs.edit();
        editor.putString("username", username);
        editor.apply();
    }

    public boolean shouldShowPlayerGuide() {
        // True while the guide version in resources exceeds the one last marked shown (0 if
        // never). Resource 2 against stored 1 gives true. After markPlayerGuideShown stores 2, it
        // gives false until the resource value is raised.
        return appRef.get().getResources().getInteger(R.integer.player_guide_version) > this.playerPrefs.getInt("player_guide_version", 0);
    }

    public void markPlayerGuideShown() {
        int version = appRef.get().getResources().getInteger(R.integer.player_guide_version);
        this.playerPrefs.edit().putInt("player_guide_version", version).apply();
    }

    public void markAdShown() {
        this.adPrefs.edit().putBoolean("has_show", true).apply();
    }

    public void setAd(String ad) {
        String currentAd = this.adPrefs.getString("ad", null);
        // Only a new ad is written, and writing it resets has_show so the ad is shown again.
        // Passing the stored ad again keeps the flag. With no ad stored, any call writes and
        // resets.
        if ((currentAd == null) || (!currentAd.equals(ad))) {
            this.adPrefs.edit().putString("ad", ad).apply();
            this.adPrefs.edit().putBoolean("has_show", false).apply();
        }
    }

    public void setAutoBgPath(String key) {
        // Stores the full resolved path from getAutoBgPath, not the key itself.
        this.autoBgPrefs.edit().putString("path", getAutoBgPath(key)).apply();
    }

    public void setBarrageStatus(boolean enabled) {
        this.playerPrefs.edit().putBoolean("barrage", enabled).apply();
        // Reports the change to analytics after the value is written.
        AnalyticsEvents.onChangeBarrageStatus(appRef.get(), enabled);
    }

    public void setChannelCode(String code) {
        this.configPrefs.edit().putString("channel_code", code).apply();
    }

    public void setChannelString(String channel) {
        this.configPrefs.edit().putString("channel", channel).apply();
    }

    public void setClarity(String clarity) {
        this.configPrefs.edit().putString("clarity", clarity).apply();
    }

    public void setExerciseStatus(int status) {
        this.playerPrefs.edit().putInt("exercise", status).apply();
        // Analytics gets only on/off: status 1 reports true, while 0 or -1 report false.
        AnalyticsEvents.onChangeExerciseStatus(appRef.get(), status > 0);
    }

    public void setMacString(String mac) {
        this.configPrefs.edit().putString("mac", mac).apply();
    }

    public void setSkin(int id) {
        this.configPrefs.edit().putInt("skin", id).apply();
    }

    public void setVersionCode(int versionCode) {
        this.configPrefs.edit().putInt("version", versionCode).apply();
    }
}
