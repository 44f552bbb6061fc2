/*
 * Creates and upgrades the single SQLite table msg that MsgDAO reads and writes, holding one row
 * per tracking message with its service id, url, payload, force flag, retry count and status.
 */
package mine.tracking.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file with one table of messages. status: 1 waiting, 2 sent, 3 failed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "tracking.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id rising with each insert, so ordering by _id gives insertion
        // order, which getMsg relies on to answer oldest first.
        db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, service_id TEXT, url TEXT,"
                + " data TEXT, is_force INTEGER, retry_count INTEGER, status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored row, sent or not, before the table is recreated.
        db.execSQL("DROP TABLE IF EXISTS msg");
        onCreate(db);
    }
}
