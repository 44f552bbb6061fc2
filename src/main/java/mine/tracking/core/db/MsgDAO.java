/*
 * Persists tracking messages through DatabaseHelper. insert stores a row as waiting, getMsg reads
 * back a service's rows that are not sent, and updateStatus then marks that batch sent or failed.
 * Rows are matched to items by TMesData.id, which getMsg sets to the row id, so updateStatus and
 * remove(list) act on items as getMsg built them.
 */
package mine.tracking.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;

import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesType;

/**
 * The message rows of every service. TController names its service by the id as a string.
 */
public class MsgDAO {
    private DatabaseHelper dbHelper;

    public MsgDAO(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Stores the message as waiting (status 1) and answers its row id.
     */
    public long insert(TMesData item, String url, String id) {
        ContentValues values = new ContentValues();
        values.put("service_id", id);
        values.put("url", url);
        values.put("data", item.data);
        // Stored as 1 or 0; getMsg reads only 1 back as true.
        values.put("is_force", item.isForce ? 1 : 0);
        values.put("retry_count", item.retryCount);
        values.put("status", 1);
        return db().insert("msg", null, values);
    }

    /**
     * The service's rows not sent yet, oldest first. Each item's id is its row id.
     */
    public LinkedList<TMesData> getMsg(String id) {
        LinkedList<TMesData> list = new LinkedList<>();
        try (Cursor cursor = db().rawQuery("SELECT _id, data, is_force, retry_count FROM msg"
                + " WHERE service_id = ? AND status <> 2 ORDER BY _id", new String[]{id})) {
            while (cursor.moveToNext()) {
                // The type is always PUT_MESSAGE on the way back, whatever type the stored item
                // had.
                TMesData item = new TMesData(TMesType.PUT_MESSAGE, cursor.getLong(0), cursor.getString(1));
                item.isForce = cursor.getInt(2) == 1;
                item.retryCount = cursor.getInt(3);
                list.add(item);
            }
        }
        return list;
    }

    public void updateUrl(String url, String id) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // Rewrites the url of every row of the service, including rows already sent.
        db().update("msg", values, "service_id = ?", new String[]{id});
    }

    /**
     * Marks the rows 2 (sent) or 3 (failed). Marking 3 counts a failed try on the row and the item.
     */
    public void updateStatus(LinkedList<TMesData> mes, int status) {
        SQLiteDatabase db = db();
        for (TMesData item : mes) {
            ContentValues values = new ContentValues();
            values.put("status", status);
            // Example: an item with retryCount 1 marked 3 becomes 2, both on the item and in its
            // row; marking 2 leaves the count alone.
            if (status == 3) {
                item.retryCount++;
                values.put("retry_count", item.retryCount);
            }
            db.update("msg", values, "_id = ?", new String[]{String.valueOf(item.id)});
        }
    }

    public void remove(LinkedList<TMesData> mes) {
        SQLiteDatabase db = db();
        for (TMesData item : mes) {
            // Deletes by row id whatever the row's status; an id with no row deletes nothing.
            db.delete("msg", "_id = ?", new String[]{String.valueOf(item.id)});
        }
    }

    /**
     * Deletes the rows already sent, of every service, and answers whether there were any.
     */
    public boolean remove() {
        return db().delete("msg", "status = ?", new String[]{"2"}) > 0;
    }

    private SQLiteDatabase db() {
        // Called on every operation; SQLiteOpenHelper hands back the already open database after
        // the first call.
        return dbHelper.getWritableDatabase();
    }
}
