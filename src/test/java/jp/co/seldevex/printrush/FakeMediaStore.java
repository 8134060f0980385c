/*
 * Stands in for the media store in Robolectric, using an in-memory SQLite database with two tables
 * that have the same columns. Any URI whose path has a "video" segment goes to the video table,
 * and any other URI goes to the images table. query, insert, update and delete hand their
 * arguments straight to SQLite, so the selections and sort orders from the code under test run as
 * real SQL. add builds a row from a File and returns its new id. install must run before the code
 * under test uses the media authority.
 */
package jp.co.seldevex.printrush;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Test helper: the phone's media store, an in-memory table of images and one of videos under the
 * "media" authority, answering the queries and inserts that the gallery screens make.
 */
public class FakeMediaStore extends ContentProvider {
    /**
     * Only _data, bucket_id, bucket_display_name, _size, date_modified and duration are set by
     * add; orientation defaults to 0, and datetaken and mime_type stay null.
     */
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, bucket_id TEXT,"
            + " bucket_display_name TEXT, orientation INTEGER DEFAULT 0, _size INTEGER, date_modified INTEGER,"
            + " duration INTEGER, datetaken INTEGER, mime_type TEXT)";
    private SQLiteDatabase db;

    /** Registers a fresh media store for the running test. */
    public static void install() {
        // Creates the provider and registers it under the media authority; onCreate runs here, so
        // each install starts with empty tables.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds a file as a row of the images or video table; durationMs is only for videos. */
    public static long add(ContentResolver resolver, Uri table, File file, String bucket, long modified, int durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put("bucket_id", bucket);
        values.put("bucket_display_name", bucket);
        // Read from disk when the row is added; File.length() gives 0 for a file that does not
        // exist.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        values.put("duration", durationMs);
        // For example, a new row inserted into the images table with id 5 comes back as a URI
        // ending in 5, and parseId returns 5. AUTOINCREMENT ids start at 1.
        return ContentUris.parseId(resolver.insert(table, values));
    }

    private static String table(Uri uri) {
        // For example, MediaStore.Video.Media.EXTERNAL_CONTENT_URI has the path
        // external/video/media and maps to "video"; the images URI has no such segment and maps to
        // "images".
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    @Override
    public boolean onCreate() {
        // A null path makes the database in-memory, so its rows last only as long as this
        // provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no GROUP BY or HAVING; a null projection returns all columns.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be added, and that value is
        // appended to the URI like any other id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
