/*
 * Keeps one viewing-history entry per tvid through the content resolver at HistoryInfo.URI. Like
 * ExerciseDao, it is a shared instance created on first use that holds the application context
 * weakly. Each method returns an empty list or false, or skips the write, once that context is
 * gone. insertOneInfo is an upsert: an existing tvid gets its name, image and timestamp
 * overwritten, which moves the entry to the front of queryAll's newest-first order.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class HistoryDao {

    public static HistoryDao instance;
    public WeakReference<Context> contextRef;

    public HistoryDao(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * The first caller's application context is kept, and later contexts are ignored.
     */
    public static HistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDao(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns entries newest first by timestamp, or an empty list when no context is left or the
     * cursor is null.
     */
    synchronized public ArrayList<HistoryInfo> queryAll() {
        ArrayList<HistoryInfo> infoList = new ArrayList<HistoryInfo>();
        Uri uri = HistoryInfo.URI;
        String selection = null;
        String[] selectionArgsTmp = null;
        // Sorting is done by the provider query, so the list arrives already ordered.
        String orderBy = "timestamp desc";
        if (contextRef.get() == null) return infoList;
        Cursor cursor = contextRef.get().getContentResolver().query(uri, null, selection, selectionArgsTmp, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                infoList.add(new HistoryInfo(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) { cursor.close(); }
        return infoList;
    }

    synchronized public boolean exists(String tvId) {
        Uri uri = HistoryInfo.URI;
        String whereClause = "tvid = ?";
        String[] selectionArgs = new String[] {tvId};
        if (contextRef.get() == null) return false;
        Cursor cursor = contextRef.get().getContentResolver().query(uri, null, whereClause, selectionArgs, null);
        // A fresh cursor sits before the first row, so moveToNext succeeds exactly when at least
        // one row matched.
        boolean isExists = cursor != null && cursor.moveToNext();
        if (cursor != null) { cursor.close(); }
        return isExists;
    }

    /**
     * Removes every row with this tvid. Does nothing when none match or the context is gone.
     */
    synchronized public void deleteOneInfo(String tvId) {
        Uri uri = HistoryInfo.URI;
        String whereClause = "tvid = ?";
        String[] selectionArgs = new String[] {tvId};
        if (contextRef.get() != null) contextRef.get().getContentResolver().delete(uri, whereClause, selectionArgs);
    }

    synchronized public void insertOneInfo(HistoryInfo info) {
        if (exists(info.tvId)) {
            updateInfo(info);
            return;
        }
        Uri uri = HistoryInfo.URI;
        ContentValues values = new ContentValues();
        values.put("tvid", info.tvId);
        values.put("name", info.name);
        values.put("image", info.image);
        values.put("timestamp", info.timestamp);
        if (contextRef.get() != null) contextRef.get().getContentResolver().insert(uri, values);
    }

    /**
     * tvid is the match key and is left unchanged; every matching row gets the new values.
     */
    synchronized public void updateInfo(HistoryInfo info) {
        Uri uri = HistoryInfo.URI;
        ContentValues values = new ContentValues();
        values.put("name", info.name);
        values.put("image", info.image);
        values.put("timestamp", info.timestamp);
        String whereClause = "tvid = ?";
        String[] selectionArgs = new String[] {info.tvId};
        if (contextRef.get() != null) contextRef.get().getContentResolver().update(uri, values, whereClause, selectionArgs);
    }
}
