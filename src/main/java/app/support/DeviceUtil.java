/*
 * Only a null ANDROID_ID reaches PrefsStore; any other value is returned unchanged as the id used
 * for the TV login.
 */
package app.support;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's identity for the TV login.
 */
public class DeviceUtil {

    /**
     * ANDROID_ID, or the stored MAC where the system gives none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : PrefsStore.getInstance().getMacString();
    }
}
