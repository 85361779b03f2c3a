/*
 * Gates android.util.Log calls on the configured level: a message prints only when AppConfig's
 * level is at or below that call's priority. For example, level 4 (Log.INFO) lets info and error
 * through and drops debug and verbose.
 */
package app.support;

import android.util.Log;

/**
 * APP的日志输出
 */
public class AppLog {

    public static void debug(String tag, String message) {
        if (AppConfig.getLogLevel() <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (AppConfig.getLogLevel() <= Log.ERROR) {
            Log.e(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (AppConfig.getLogLevel() <= Log.INFO) {
            Log.i(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if (AppConfig.getLogLevel() <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }
}
