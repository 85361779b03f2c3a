/*
 * A ContentProvider that maps the download_info, exercise_info and history_info paths to DbHelper
 * tables and runs insert, query, update and delete on them. Each write calls notifyChange, and
 * query attaches the request URI to the returned cursor so observers of that URI see later
 * changes. dbHelper is created in onCreate and must exist before any other call.
 */
package tv.galsania.edu.art.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.db.DbHelper;

/**
 * Exposes DbHelper tables under authority tv.galsania.edu.art. The path code from uriMatcher picks the
 * table through DbHelper.tableName.
 */
public class Provider extends ContentProvider {

    /**
     * Built in the static block at the end of the class; a URI that matches no path yields
     * UriMatcher.NO_MATCH, which is passed straight to DbHelper.tableName.
     */
    public static final UriMatcher uriMatcher;

    public DbHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentResolver resolver = getContext().getContentResolver();

        // Observers are notified even when no rows were deleted.
        int count = db.delete(DbHelper.tableName(uriMatcher.match(uri)), selection, selectionArgs);

        resolver.notifyChange(uri, null);
        return count;
    }

    @Override
    public void finalize() throws Throwable {
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.finalize();
    }

    @Override
    public String getType(Uri uri) {
        // Returning null reports no MIME type for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentResolver resolver = getContext().getContentResolver();

        long insertedId = db.insert(DbHelper.tableName(uriMatcher.match(uri)), null, values);
        // SQLiteDatabase.insert returns -1 on failure; this test also treats a row id of 0 as
        // failure, returning null without notifying.
        if (insertedId > 0) {
            // Appends the new row id, e.g. .../history_info with id 5 gives .../history_info/5,
            // and notifies on that URI.
            Uri result = ContentUris.withAppendedId(uri, insertedId);
            resolver.notifyChange(result, null);
            return result;
        } else {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DbHelper(getContext());
        // Returning true reports the provider as loaded; the database itself opens lazily on first
        // getWritableDatabase.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query(DbHelper.tableName(uriMatcher.match(uri)), projection, selection, selectionArgs, null, null, sortOrder);
        // Links the cursor to the same URI that update and delete notify on, so a loader holding
        // it reloads after those writes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentResolver resolver = getContext().getContentResolver();

        int count = db.update(DbHelper.tableName(uriMatcher.match(uri)), values, selection, selectionArgs);

        resolver.notifyChange(uri, null);
        return count;
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("tv.galsania.edu.art", "download_info", DbHelper.DOWNLOAD_INFO);
        uriMatcher.addURI("tv.galsania.edu.art", "exercise_info", DbHelper.EXERCISE_INFO);
        uriMatcher.addURI("tv.galsania.edu.art", "history_info", DbHelper.HISTORY_INFO);
    }

}
