/*
 * Stores bookmarks (title, url, icon, time) in a local SQLite table and reads them back, newest
 * first. Each method gets a database from the shared helper, runs one query or write, and closes
 * the database before it returns. update and delete find rows by their time value passed as a
 * string, and contains finds them by url plus title. A missing helper or a null argument makes
 * getRecent return null, contains, update and delete return false, and insert do nothing.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavia.cast.xcast.MyApplication;

import java.util.ArrayList;

public class BookmarkDao {

    /**
     * Created once in the constructor, yet every public method still checks it for null before
     * use.
     */
    private BookmarkDbHelper helper;

    public BookmarkDao() {
        // The helper uses the application-wide context from MyApplication; SQLiteOpenHelper
        // creates the database file only when it is first opened.
        helper = new BookmarkDbHelper(MyApplication.getAppContext());
    }

    /**
     * A limit of -1 takes the no-limit branch in getRecent, so every row comes back, newest first.
     */
    public ArrayList<Bookmark> getAll() {
        return getRecent(-1);
    }

    /**
     * Returns bookmarks ordered by time, descending. A positive limit becomes the SQL LIMIT text,
     * so 5 gives "5"; zero or a negative value passes null, which means no limit. Returns null
     * when the helper is missing or the database is not open, and an empty list when the table has
     * no rows.
     */
    public ArrayList<Bookmark> getRecent(int limit) {
        ArrayList<Bookmark> result = null;

        if (helper != null) {

            SQLiteDatabase db = helper.getReadableDatabase();
            if (db.isOpen()) {
                // The column order here fixes indexes 0 to 3 read in the loop below, so changing
                // one means changing the other.
                Cursor cursor = db.query("bookmark_table", new String[]{"title", "url", "icon", "time"},
                        null, null, null, null, "time desc", limit > 0 ? "" + limit : null);
                result = new ArrayList<>();

                while (cursor != null && cursor.moveToNext()) {
                    String title = cursor.getString(0);
                    String url = cursor.getString(1);
                    String icon = cursor.getString(2);
                    long time = cursor.getLong(3);
                    Bookmark bookmark = new Bookmark();
                    bookmark.setIcon(icon);
                    bookmark.setUrl(url);
                    bookmark.setTitle(title);
                    bookmark.setTime(time);
                    result.add(bookmark);
                }

                if (cursor != null) {
                    cursor.close();
                }
                // The database is closed after each call, so the next call reopens it through the
                // helper.
                db.close();

            }

        }
        return result;
    }


    /**
     * True when at least one row matches both url and title exactly. A null url or title is bound
     * as an empty string, because selection arguments are strings.
     */
    public boolean contains(Bookmark bookmark) {
        boolean result = false;

        if (bookmark == null || helper == null) {
            return result;
        }


        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = db.query("bookmark_table", null, "url=? and title=?",
                new String[]{bookmark.getUrl() == null ? "" : bookmark.getUrl(), bookmark.getTitle() == null ? "" : bookmark.getTitle()}, null, null, null);

        // Only the presence of a row matters; its columns are not read.
        if (cursor != null && cursor.moveToNext()) {

            result = true;
        }
        cursor.close();
        db.close();

        return result;
    }

    /**
     * Adds a row without looking for an existing one, so the same bookmark can be stored more than
     * once; contains can check first.
     */
    public void insert(Bookmark bookmark) {
        if (bookmark == null || helper == null) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("time", bookmark.time);
        values.put("url", bookmark.url);
        values.put("title", bookmark.title);
        values.put("icon", bookmark.icon);
        db.insert("bookmark_table", null, values);
        db.close();
    }

    /**
     * Looks up a row whose time equals timeStr and, if one exists, writes the new icon, title and
     * url, with a null title or url stored as an empty string. The update's where clause takes the
     * time from newBookmark. Returns true when the lookup found a row.
     */
    public boolean update(String timeStr, Bookmark newBookmark) {
        if (timeStr == null || helper == null) {
            return false;
        }

        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        // This query only tests that a row with the given time exists; the selected columns are
        // not read.
        Cursor cursor = db.query("bookmark_table", new String[]{"title", "url", "icon"}, "time=?", new String[]{timeStr}, null, null, null);

        if (cursor != null && cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("icon", newBookmark.icon);
            values.put("title", newBookmark.title == null ? "" : newBookmark.title);
            values.put("url", newBookmark.url == null ? "" : newBookmark.url);
            db.update("bookmark_table", values, "time=?", new String[]{"" + newBookmark.time});
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();


        return result;
    }


    /**
     * Removes each row whose time equals timeStr, and returns true once the delete has run while
     * the database was open.
     */
    public boolean delete(String timeStr) {
        if (timeStr == null || helper == null) {
            return false;
        }

        boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();

        if (db.isOpen()) {

            db.delete("bookmark_table", "time=?", new String[]{timeStr});
            db.close();
            result = true;

        }


        return result;

    }


    /**
     * Schema version 1 with an empty onUpgrade, so raising the version would leave the table as it
     * is.
     */
    private static class BookmarkDbHelper extends SQLiteOpenHelper {

        public BookmarkDbHelper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an autoincrement key that the DAO never reads; time holds the bookmark's long
            // time value and serves as its lookup key.
            db.execSQL("create table if not exists bookmark_table(_id integer primary key autoincrement," +
                    "title varchar(255)," +
                    "url varchar(255)," +
                    "icon varchar(255)," +
                    "time integer" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }


    /**
     * Plain value holder. The DAO reads its private fields directly, which Java allows because the
     * class is nested in the same outer class.
     */
    public static class Bookmark {
        private String title;
        private String url;
        private String icon;
        private long time;

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }


        public void setIcon(String icon) {
            this.icon = icon;
        }
    }


}
