/*
 * Creates and upgrades the local SQLite database at schema version 2, with three tables:
 * downloads, exercise answers and viewing history. The integer constants map through tableName to
 * table names for callers that choose a table by index. onCreate builds all three tables, and
 * onUpgrade adds only the history table, with the same columns onCreate gives it.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Indexes accepted by tableName; any other value yields null.
     */
    public static final int DOWNLOAD_INFO = 1;
    public static final int EXERCISE_INFO = 2;
    public static final int HISTORY_INFO = 3;

    private static final String DATABASE_NAME = "yusi.db";
    private static final String DOWNLOAD_TABLE_NAME = "download_info";
    private static final String EXERCISE_TABLE_NAME = "exercise_info";
    private static final String HISTORY_TABLE_NAME = "history_info";

    public DbHelper(Context context) {
        // Version 2; a database opened at a lower version is passed to onUpgrade with 2 as the
        // target.
        super(context, DATABASE_NAME, null, 2);
    }

    public static String tableName(int index) {
        switch(index) {
            case DbHelper.DOWNLOAD_INFO :
                return DbHelper.DOWNLOAD_TABLE_NAME;
            case DbHelper.EXERCISE_INFO :
                return DbHelper.EXERCISE_TABLE_NAME;
            case DbHelper.HISTORY_INFO :
                return DbHelper.HISTORY_TABLE_NAME;
            default :
                break;
        }
        return null;
    }

    /**
     * Runs only on a fresh database. "if not exists" lets each statement run without error even
     * when its table is already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder createDownloadInfoTableSql = new StringBuilder()
                .append("create table if not exists ")
                .append(DbHelper.DOWNLOAD_TABLE_NAME)
                .append("(")
                .append("_id integer PRIMARY KEY AUTOINCREMENT, ")
                .append(" tvid char, vid char, url char,")
                .append(" clarity char, file_path char,")
                .append(" source_file_modify_time integer,")
                .append(" last_visit_time integer,")
                .append(" state integer")
                .append(")");

        StringBuilder createExerciseInfoTableSql = new StringBuilder()
                .append("create table if not exists ")
                .append(DbHelper.EXERCISE_TABLE_NAME)
                .append("(")
                .append("_id integer PRIMARY KEY AUTOINCREMENT, ")
                .append("tvid char, vid char, exercise_id char, ")
                .append("if_last_answer_right integer")
                .append(")");

        StringBuilder createHistoryInfoTableSql = new StringBuilder()
                .append("create table if not exists ")
                .append(DbHelper.HISTORY_TABLE_NAME)
                .append("(")
                .append(BaseColumns._ID).append(" integer PRIMARY KEY AUTOINCREMENT, ")
                .append("tvid char, name char, image char, ")
                .append("timestamp integer")
                .append(")");

        db.execSQL(createDownloadInfoTableSql.toString());
        db.execSQL(createExerciseInfoTableSql.toString());
        db.execSQL(createHistoryInfoTableSql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Switches on the target version, not the source, so any upgrade ending at 2 creates the
        // history table, and "if not exists" leaves an existing one untouched. Other targets
        // change nothing.
        switch (to) {
            case 2 :
                db.execSQL(new StringBuilder()
                        .append("create table if not exists ")
                        .append(DbHelper.HISTORY_TABLE_NAME)
                        .append("(")
                        .append(BaseColumns._ID).append(" integer PRIMARY KEY AUTOINCREMENT, ")
                        .append("tvid char, name char, image char, ")
                        .append("timestamp integer")
                        .append(")").toString());
                break;
        }
    }
}
