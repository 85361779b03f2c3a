/*
 * Reads player options from the app's default SharedPreferences, resolving each key from a string
 * resource on every call. Boolean options default to false and string options to an empty string.
 * setLastDirectory is the only writer.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.galsania.edu.art.R;

public class PlayerSettings {
    public Context context;
    public SharedPreferences preferences;

    public PlayerSettings(Context context) {
        // Keeps the application context rather than the one passed in, so holding this object does
        // not retain an activity.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public boolean isBackgroundPlayEnabled() {
        String key = context.getString(R.string.pref_key_enable_background_play);
        return preferences.getBoolean(key, false);
    }

    public boolean isDetachedSurfaceTextureEnabled() {
        String key = context.getString(R.string.pref_key_enable_detached_surface_texture);
        return preferences.getBoolean(key, false);
    }


    public boolean isMediaCodecResolutionChangeHandled() {
        String key = context.getString(R.string.pref_key_media_codec_handle_resolution_change);
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns an empty string when no pixel format is stored.
     */
    public String getPixelFormat() {
        String key = context.getString(R.string.pref_key_pixel_format);
        return preferences.getString(key, "");
    }

    /**
     * The player type is stored as a string. A missing, empty or non-numeric value gives 0, so "2"
     * gives 2 and "" gives 0.
     */
    public int getPlayerType() {
        String key = context.getString(R.string.pref_key_player);
        String value = preferences.getString(key, "");

        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isMediaCodecEnabled() {
        String key = context.getString(R.string.pref_key_using_media_codec);
        return preferences.getBoolean(key, false);
    }

    public boolean isMediaCodecAutoRotateEnabled() {
        String key = context.getString(R.string.pref_key_using_media_codec_auto_rotate);
        return preferences.getBoolean(key, false);
    }

    public boolean isMediaDataSourceEnabled() {
        String key = context.getString(R.string.pref_key_using_mediadatasource);
        return preferences.getBoolean(key, false);
    }

    public boolean isOpenSlEsEnabled() {
        String key = context.getString(R.string.pref_key_using_opensl_es);
        return preferences.getBoolean(key, false);
    }

    public void setLastDirectory(String path) {
        String key = context.getString(R.string.pref_key_last_directory);
        // apply updates the in-memory value at once and writes to disk in the background without
        // reporting failure.
        preferences.edit().putString(key, path).apply();
    }
}
