/*
 * Keeps a history of media records (path, mime, title, time, duration, resolution) in a local
 * SQLite table. path is the key for lookups, updates and deletes, and listRecent returns rows
 * newest first. Each call opens the database through the helper and closes it before returning.
 * When the database is not open, insertRecent returns -1, the other write methods return 0 and the
 * read methods return null.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavia.cast.xcast.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class RecentDao {


    private RecentDbHelper helper;

    public RecentDao() {
        this.helper = new RecentDbHelper(MyApplication.getAppContext());
    }

    /**
     * Returns the new row id, or -1 when the database is not open or the insert throws. The return
     * inside try still runs the finally block, so the database is closed on every path once it is
     * open.
     */
    public long insertRecent(RecentItem item) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("duration", item.duration);
            values.put("path", item.path);
            values.put("time", item.time);
            values.put("title", item.title);
            values.put("resolution", item.resolution);
            values.put("mime", item.mime);

            try {
                return db.insert("recent_table", null, values);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return -1;
    }

    /**
     * Deletes every row with the item's path and returns how many were removed: 0 when none
     * matched or the database was not open.
     */
    public long deleteRecent(RecentItem item) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long result = 0;
        if (db.isOpen()) {

            result = db.delete("recent_table", "path=?", new String[]{item.path});
            db.close();

        }
        return result;

    }


    /**
     * Rewrites all rows whose path equals where.path with every field of item, path included, so a
     * record can move to a new path. Returns the number of rows changed.
     */
    public long updateRecent(RecentItem where, RecentItem item) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long result = 0;
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("duration", item.duration);
            values.put("path", item.path);
            values.put("time", item.time);
            values.put("title", item.title);
            values.put("resolution", item.resolution);
            values.put("mime", item.mime);

            result = db.update("recent_table", values, "path=?", new String[]{where.path});
            db.close();

        }
        return result;
    }


    /**
     * Returns the first row with that path, or null when there is none or the database is not
     * open; both branches close the cursor and the database.
     */
    public RecentItem getRecent(String path) {
        SQLiteDatabase db = helper.getReadableDatabase();
        RecentItem item = null;
        if (db.isOpen()) {

            Cursor cursor = db.query("recent_table", null, "path=?", new String[]{path}, null, null, null);
            if (cursor.moveToNext()) {
                item = new RecentItem();
                // The projection is null, so every column is selected and each value is located by
                // name through getColumnIndex.
                item.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                item.time = cursor.getLong(cursor.getColumnIndex("time"));
                item.path = cursor.getString(cursor.getColumnIndex("path"));
                item.resolution = cursor.getString(cursor.getColumnIndex("resolution"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.mime = cursor.getString(cursor.getColumnIndex("mime"));
                cursor.close();
                db.close();
            }else{
                cursor.close();
                db.close();
            }
        }
        return item;
    }

    /**
     * Returns at most limit rows, newest first. The limit is always passed as text, so 10 gives
     * "10". In SQLite a negative limit such as -1 means no limit, and 0 returns no rows.
     */
    public List<RecentItem> listRecent(int limit) {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<RecentItem> result = null;
        if (db.isOpen()) {

            Cursor cursor = db.query("recent_table", null, null, null, null, null, "time desc", "" + limit);
            result = new ArrayList<>();
            while (cursor.moveToNext()) {
                RecentItem item = new RecentItem();
                item.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                item.time = cursor.getLong(cursor.getColumnIndex("time"));
                item.path = cursor.getString(cursor.getColumnIndex("path"));
                item.resolution = cursor.getString(cursor.getColumnIndex("resolution"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.mime = cursor.getString(cursor.getColumnIndex("mime"));
                result.add(item);
            }
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Removes all rows and returns the result of delete; returns 0 when the database is not open.
     */
    public long clearRecent() {
        SQLiteDatabase db = helper.getWritableDatabase();
        long result = 0;
        if (db.isOpen()) {

            result = db.delete("recent_table",null,null);
            db.close();

        }
        return result;
    }


    /**
     * Schema version 1 with an empty onUpgrade, so raising the version leaves the table's columns
     * as they are.
     */
    private static class RecentDbHelper extends SQLiteOpenHelper {
        public RecentDbHelper(Context context) {
            super(context, "recent_db.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists recent_table(_id integer primary key autoincrement," +
                    "path varchar(255)," +
                    "mime varchar(255)," +
                    "title varchar(255)," +
                    "time integer," +
                    "duration integer," +
                    "resolution varchar(255)" +
                    ")");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }


    /**
     * Public-field record that maps one to one onto the table's columns, except _id.
     */
    public static class RecentItem {
        public String path;
        public String title;
        public long time;
        public long duration;
        public String resolution;
        public String mime;

    }

}
