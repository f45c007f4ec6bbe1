/*
 * Remembers, for each video path, which subtitle file goes with it and an integer on flag, in a
 * local SQLite table. getSubtitle reads the pair for a path. saveSubtitle calls getSubtitle first
 * to choose between an update and an insert, then writes. Each call opens its own database handle
 * through the helper.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.torsavia.cast.xcast.MyApplication;

public class SubtitleDao {

    private SubtitleDbHelper helper;

    public SubtitleDao() {
        helper = new SubtitleDbHelper(MyApplication.getAppContext(), "subtitle_db.db", null, 1);
    }

    /**
     * Returns (subtitle path, on flag) from the first row for videoPath. Returns null when the
     * argument is null, the database is not open, no row exists, or the stored subtitle path is
     * null.
     */
    public Pair<String, Integer> getSubtitle(String videoPath) {
        if (videoPath == null) {
            return null;
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Pair<String, Integer> pair = null;
        if (db.isOpen()) {
            Cursor cursor = db.query("subtitle_info", new String[]{"subtitle_path", "_on"}, "video_path=?", new String[]{videoPath}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String subtitle = cursor.getString(cursor.getColumnIndex("subtitle_path"));
                int on = cursor.getInt(cursor.getColumnIndex("_on"));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                if (subtitle != null) {
                    pair = Pair.create(subtitle, on);
                    return pair;
                }
            } else if (cursor != null) {
                cursor.close();
            }


            // A failure to close is printed and ignored, so the lookup result is still returned.
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return pair;
    }

    /**
     * pair.first is the video path and pair.second the subtitle path; a null pair throws a
     * NullPointerException on the first line. If getSubtitle finds a row, that row is updated in
     * place; otherwise a new row is inserted.
     */
    public void saveSubtitle(Pair<String, String> pair, int on) {


        // The lookup runs before the writable handle is opened here.
        Pair<String, Integer> oldPair = getSubtitle(pair.first);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("video_path", pair.first);
            values.put("subtitle_path", pair.second);
            values.put("_on", on);
            if (oldPair != null) {
                db.update("subtitle_info", values, "video_path=?", new String[]{pair.first});
            } else {
                db.insert("subtitle_info", null, values);
            }

            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The name, factory and version come from the caller; the DAO passes subtitle_db.db, no
     * factory and version 1.
     */
    private static class SubtitleDbHelper extends SQLiteOpenHelper {

        public SubtitleDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _on stores the flag as an integer, which getSubtitle reads back with getInt.
            db.execSQL("create table if not exists subtitle_info(_id integer primary key autoincrement," +
                    "video_path varchar(255)," +
                    "subtitle_path varchar(255)," +
                    "_on integer" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
