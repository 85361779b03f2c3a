/*
 * Application setup that runs once per process: it initializes TCAgent, AppConfig, the preference
 * data, the image loader and AnalyticsEvents, in that order. It also preloads the shared
 * background drawable and sets the text that every RequestStruct uses for network failures. On the
 * Xiaomi channel it starts MiStatInterface as well. initAppData fills PrefsStore with the MAC
 * address, the version code and the channel values read from the manifest meta-data.
 */
package tv.galsania.edu.art.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.tendcloud.tenddata.TCAgent;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import app.list.RequestStruct;
import app.analytics2.AnalyticsEvents;
import app.support.AppConfig;
import app.support.PrefsStore;
import app.support.ImageLoader;
import app.support.DeviceChannel;
import app.support.MacAddressUtil;

import roboguice.RoboGuice;

import tv.galsania.edu.art.R;

public class EduApplication extends Application {

    static {
        // This static block runs at class load, before onCreate, so the setting is in place before
        // any injection.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    public Drawable background;

    public PrefsStore dataStore;

    @Override
    public void onCreate() {
        super.onCreate();

        TCAgent.init(this);
        AppConfig.init(this);
        initAppData();
        ImageLoader.initImageLoader(this);
        AnalyticsEvents.init();

        background = getResources().getDrawable(R.drawable.bg);

        // A single global message is used for every failed request, taken from the string
        // resources.
        RequestStruct.setRequestFailReason(getString(R.string.error_network));

        // 小米渠道初始化SDK
        if (DeviceChannel.isXiaomi()) {
            MiStatInterface.initialize(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", "xiaomi");
            MiStatInterface.setUploadPolicy(0, 0L);
        }
    }

    public Drawable getBackground() {
        return background;
    }

    public PrefsStore getDataStore() {
        return dataStore;
    }

    public final int getVersionCode() {
        // Stays 0 if the package lookup fails.
        int version = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public final void initAppData() {
        // Keeps a separate PrefsStore instance for getDataStore while also initializing the
        // singleton used everywhere else here.
        dataStore = new PrefsStore(this);
        PrefsStore.init(this);
        // The MAC address is read only while none is stored, so the first value found is kept on
        // later starts.
        if (PrefsStore.getInstance().getMacString() == null) {
            PrefsStore.getInstance().setMacString(MacAddressUtil.getMacAddress());
        }

        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String channel = info.metaData.getString("UMENG_CHANNEL");
            String channelCode = info.metaData.getString("CHANNEL_CODE");
            // A leading underscore is stripped, e.g. "_abc" becomes "abc"; null or empty values
            // are stored unchanged.
            if (channel != null && channel.length() > 0 && channel.charAt(0) == '_') {
                channel = channel.substring(1);
            }

            // These writes sit inside the try, so a failed lookup leaves version and channel
            // values unset.
            PrefsStore.getInstance().setVersionCode(getVersionCode());

            PrefsStore.getInstance().setChannelString(channel);
            PrefsStore.getInstance().setChannelCode(channelCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
