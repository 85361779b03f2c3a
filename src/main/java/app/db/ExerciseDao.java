/*
 * Reads and writes per-exercise answer results through the content resolver at ExerciseInfo.URI,
 * keyed by tvid, vid and exercise_id. One shared instance holds the application context weakly.
 * Each operation first checks that the context is still reachable, and otherwise returns an empty
 * map or false, or skips the write. Writes are upserts: exists is queried, then either
 * if_last_answer_right is updated or a full row is inserted. The synchronized methods lock the
 * instance, so a check and its write run under one lock for callers of this object.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ExerciseDao {

    /**
     * Shared instance, created on the first getInstance call.
     */
    public static ExerciseDao instance;
    public WeakReference<Context> contextRef;

    public ExerciseDao(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * The first call's application context is kept, and later contexts are ignored. Holding the
     * application context keeps no activity alive.
     */
    public static ExerciseDao getInstance(Context context) {
        if (instance == null) {
            instance = new ExerciseDao(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Maps exercise_id to the last-answer flag for one tvid and vid. When two rows share an
     * exercise_id, the later row overwrites the earlier one. Returns an empty map when there are
     * no rows or no context.
     */
    synchronized public Map<String, Integer> queryAnswers(String tvId, String vid) {
        Uri uri = ExerciseInfo.URI;
        String whereClause = "tvid = ? and vid = ? ";
        String[] selectionArgsTmp = {tvId, vid};
        String orderBy = null;
        Map<String, Integer> exerciseMap = new HashMap<String, Integer>();
        if (contextRef.get() == null) return exerciseMap;
        Cursor cursor = contextRef.get().getContentResolver().query(uri, null, whereClause, selectionArgsTmp, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String exerciseId = cursor.getString(cursor.getColumnIndex("exercise_id"));
                int lastAnswerRight = cursor.getInt(cursor.getColumnIndex("if_last_answer_right"));
                exerciseMap.put(exerciseId, lastAnswerRight);
            } while (cursor.moveToNext());
        }
        // Closes the cursor even when it had no rows.
        if (cursor != null) cursor.close();
        return exerciseMap;
    }

    /**
     * An existing row has only its flag changed. A missing row is inserted with all four columns.
     */
    synchronized public void saveAnswer(String tvId, String vid, String exerciseId, int lastAnswerRight) {
        if (exists(tvId, vid, exerciseId)) {
            updateAnswer(tvId, vid, exerciseId, lastAnswerRight);
            return;
        }
        Uri uri = ExerciseInfo.URI;
        ContentValues values = new ContentValues();
        values.put("tvid", tvId);
        values.put("vid", vid);
        values.put("exercise_id", exerciseId);
        values.put("if_last_answer_right", lastAnswerRight);
        if (contextRef.get() != null) contextRef.get().getContentResolver().insert(uri, values);
    }

    /**
     * Not synchronized itself, so each entry takes the lock separately and other calls may run
     * between entries. An empty map writes nothing.
     */
    public void saveAnswers(String tvId, String vid, Map<String, Integer> exerciseMap) {
        for (Map.Entry<String,Integer> me : exerciseMap.entrySet()) {
            saveAnswer(tvId, vid, me.getKey(), me.getValue());
        }
    }

    /**
     * True when the query returns at least one row. False with no context or a null cursor.
     */
    synchronized public boolean exists(String tvId, String vid, String exerciseId) {
        Uri uri = ExerciseInfo.URI;
        String whereClause = "tvid = ? and vid = ? and exercise_id = ?";
        String[] selectionArgs = new String[] {tvId, vid, exerciseId};
        if (contextRef.get() == null) return false;
        Cursor cursor = contextRef.get().getContentResolver().query(uri, null, whereClause, selectionArgs, null);
        boolean isExists = cursor != null && cursor.moveToFirst();
        if (cursor != null) { cursor.close(); }
        return isExists;
    }

    synchronized public void updateAnswer(String tvId, String vid, String exerciseId, int lastAnswerRight) {
        Uri uri = ExerciseInfo.URI;
        ContentValues values = new ContentValues();
        values.put("if_last_answer_right", lastAnswerRight);
        String whereClause = "tvid = ? and vid = ? and exercise_id = ?";
        String[] selectionArgsTmp = new String[] {tvId, vid, exerciseId};
        if (contextRef.get() != null) contextRef.get().getContentResolver().update(uri, values, whereClause, selectionArgsTmp);
    }

    /**
     * Same upsert as saveAnswer, with the values taken from an ExerciseInfo.
     */
    synchronized public void insertOneInfo(ExerciseInfo info) {
        if (exists(info.tvId, info.vid, info.exerciseId)) {
            updateInfo(info);
            return;
        }
        Uri uri = ExerciseInfo.URI;
        ContentValues values = new ContentValues();
        values.put("tvid", info.tvId);
        values.put("vid", info.vid);
        values.put("exercise_id", info.exerciseId);
        values.put("if_last_answer_right", info.lastAnswerRight);
        if (contextRef.get() != null) contextRef.get().getContentResolver().insert(uri, values);
    }

    synchronized public void updateInfo(ExerciseInfo info) {
        Uri uri = ExerciseInfo.URI;
        ContentValues values = new ContentValues();
        values.put("if_last_answer_right", info.lastAnswerRight);
        String whereClause = "tvid = ? and vid = ? and exercise_id = ?";
        String[] selectionArgsTmp = new String[] {info.tvId, info.vid, info.exerciseId};
        if (contextRef.get() != null) contextRef.get().getContentResolver().update(uri, values, whereClause, selectionArgsTmp);
    }
}
