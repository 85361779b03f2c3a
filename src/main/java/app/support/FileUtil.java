/*
 * Resolves a named folder under internal or external app storage and creates it before returning
 * it.
 */
package app.support;

import android.content.Context;

import java.io.File;

/**
 * Folders under the app's storage.
 */
public class FileUtil {

    /**
     * The named folder, made if missing; external storage when asked and mounted, so that the
     * package installer can read an apk put there.
     */
    public static File getDir(Context context, String name, boolean external) {
        File root = external ? context.getExternalFilesDir(null) : null;
        File dir = new File(root != null ? root : context.getFilesDir(), name);
        // mkdirs returns false when the folder already exists; the result is not checked.
        dir.mkdirs();
        return dir;
    }
}
