/*
 * Keeps app-wide switches in static fields that init fills from boolean and integer resources.
 * Before init runs, the getters return the defaults false, false and 1.
 */
package app.support;

import android.content.Context;

import tv.galsania.edu.art.R;

/**
 * APP的配置获取
 */
public class AppConfig {

    public static boolean testEnv = false;
    public static boolean umengTest = false;
    /**
     * AppLog compares this against android.util.Log priorities. 1 is below Log.VERBOSE (2), so by
     * default every level is printed.
     */
    public static int logLevel = 1;

    public static Boolean getTestEnv() {
        return testEnv;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static boolean getUmengTest() {
        return umengTest;
    }

    public static void init(Context context) {
        umengTest = context.getResources().getBoolean(R.bool.is_test_umeng);
        testEnv = context.getResources().getBoolean(R.bool.is_test_env);
        logLevel = context.getResources().getInteger(R.integer.log_level);
        boolean useCache = context.getResources().getBoolean(R.bool.use_cache);
    }
}
