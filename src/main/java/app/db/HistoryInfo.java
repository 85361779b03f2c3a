/*
 * Holds one history_info row with a millisecond timestamp. It is built either from a cursor's
 * current row by column name, or from three values with the timestamp set to now, the column
 * HistoryDao sorts by.
 */
package app.db;

import android.database.Cursor;
import android.net.Uri;

public class HistoryInfo {

    public static final Uri URI = Uri.parse("content://tv.galsania.edu.art/history_info");

    public String tvId;
    public String name;
    public String image;
    public long timestamp;

    public HistoryInfo(Cursor cursor) {
        tvId = cursor.getString(cursor.getColumnIndex("tvid"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        image = cursor.getString(cursor.getColumnIndex("image"));
        timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
    }

    public HistoryInfo(String tvId, String name, String image) {
        this.tvId = tvId;
        this.name = name;
        this.image = image;
        timestamp = System.currentTimeMillis();
    }
}
