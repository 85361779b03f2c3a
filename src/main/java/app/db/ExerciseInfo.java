/*
 * Holds one exercise_info row, read by column name from a cursor's current row; URI addresses that
 * table for the content resolver.
 */
package app.db;

import android.database.Cursor;
import android.net.Uri;

public class ExerciseInfo {
    public static final Uri URI = Uri.parse("content://tv.galsania.edu.art/exercise_info");

    public String tvId;
    public String vid;
    public String exerciseId;
    public int lastAnswerRight;

    public ExerciseInfo(Cursor cursor) {
        tvId = cursor.getString(cursor.getColumnIndex("tvid"));
        vid = cursor.getString(cursor.getColumnIndex("vid"));
        exerciseId = cursor.getString(cursor.getColumnIndex("exercise_id"));
        lastAnswerRight = cursor.getInt(cursor.getColumnIndex("if_last_answer_right"));
    }
}
