/*
 * Keeps web history (url, title and save time) in the SQLite table history_record. saveHistory
 * updates the row with the same url or inserts a new one, so saving gives each url at most one
 * row. Saving again moves that url to the top of loadHistory, which returns rows newest first.
 * Every method opens the database itself and closes it before returning. A KeyValue carries the
 * title as key and the url as value.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavia.cast.xcast.MyApplication;

import java.util.ArrayList;

public class HistoryManager {
    private HistoryDbHelper dbHelper;

    public HistoryManager() {
        dbHelper = new HistoryDbHelper();
    }

    public void saveHistory(KeyValue history) {
        // A null url is ignored, while a null title is stored as it is.
        if (dbHelper == null || history == null || history.getValue() == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("url", history.getValue());
            values.put("title", history.getKey());
            // The time is refreshed on update too, which is what moves a revisited url to the
            // front.
            values.put("time", System.currentTimeMillis());
            boolean need_insert = true;
            Cursor cursor = db.query("history_record", null, "url=?", new String[]{history.getValue()}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                need_insert = false;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (need_insert) {
                db.insert("history_record", null, values);
            } else {
                db.update("history_record", values, "url=?", new String[]{history.getValue()});
            }
        }
        db.close();
    }

    /**
     * Returns null when the helper is missing or the database is not open. Otherwise it returns a
     * list, which is empty if there are no rows.
     */
    public ArrayList<KeyValue> loadHistory(int count) {
        if (dbHelper == null) {
            return null;
        }
        ArrayList<KeyValue> results = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            results = new ArrayList<>();
            // The limit is passed as text, so a count of 10 becomes "10" and yields at most the 10
            // newest rows.
            Cursor cursor = db.query("history_record", null, null, null, null, null, "time desc", "" + count);
            while (cursor != null && cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex("icon"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                KeyValue item = new KeyValue();
                item.setValue(url);
                item.setKey(title);
                results.add(item);
            }
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return results;
    }

    public boolean deleteHistory(String url) {
        if (dbHelper == null || url == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        if (db.isOpen()) {
            int count = db.delete("history_record", "url=?", new String[]{url});
            db.close();
            // False when no row had that url.
            result = count >= 1;
        }
        return result;
    }

    public boolean clearHistory() {
        if (dbHelper == null) {
            return false;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean result = false;
        if (db.isOpen()) {
            int count = db.delete("history_record", null, null);
            db.close();
            result = count >= 1;
        }
        return result;
    }

    private static class HistoryDbHelper extends SQLiteOpenHelper {
        public HistoryDbHelper() {
            // Version 2, so opening a version 1 file runs onUpgrade.
            super(MyApplication.getAppContext(), "web_history_db.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists history_record(_id integer primary key autoincrement,time integer,icon varchar(255),url varchar(255),title varchar(255))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the step from 1 to 2 is handled. It adds the title column, which onCreate
            // already includes for new databases.
            if (oldVersion == 1 && newVersion == 2) {
                db.execSQL("alter table history_record add column title varchar(255)");
            }
        }
    }
}
