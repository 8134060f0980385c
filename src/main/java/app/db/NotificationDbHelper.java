/*
 * Creates and versions a SQLite database with one table of messages and their receive times.
 * SQLiteOpenHelper calls onCreate when the file is first opened and onUpgrade when
 * DATABASE_VERSION is above the stored version.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's notification database: one table holding each received message with its time.
 */
public class NotificationDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notification.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTIFICATION = "notification";

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // received_time is a plain INTEGER, and AUTOINCREMENT keeps ids from being reused after
        // rows are deleted.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "message TEXT, "
                + "received_time INTEGER)");
    }

    /**
     * A newer schema starts over with an empty table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }
}
