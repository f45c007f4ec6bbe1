/*
 * Saves media playback progress in SQLite, keyed by file path. getProgress returns the stored
 * value, or 0 when the path is null or empty or no row exists. saveProgress deletes any row for
 * the path and then inserts the new value, so each path keeps at most one row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torsavia.cast.xcast.MyApplication;

public class ProgressStore {

    /**
     * Each instance has its own helper for the version-1 database file, built on the application
     * context.
     */
    private ProgressDbHelper dbHelper = new ProgressDbHelper(MyApplication.getAppContext(), "progress_info_db.db", null, 1);

    /**
     * 获取播放的媒体文件的进度
     */
    public long getProgress(String filePath) {
        long progress = 0;
        // TextUtils.isEmpty is true for both null and "", so neither reaches the query.
        if (TextUtils.isEmpty(filePath)) {
            return progress;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("progress_info", new String[]{"progress"}, "file_path=?", new String[]{filePath}, null, null, null);
            if (cursor != null) {
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    int progressIndex = cursor.getColumnIndex("progress");
                    progress = cursor.getLong(progressIndex);
                    cursor.close();
                    return progress;
                }
                cursor.close();
            }
        }
        // Exceptions from close are printed rather than thrown, so a read still returns a value.
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return progress;
    }

    /**
     * 保存当前播放媒体文件的进度
     * @param filePath 当前播放的媒体文件的路径
     * @param progress 当前播放的媒体文件的进度
     */
    public void saveProgress(String filePath, long progress) {
        // Only null is rejected, so an empty path is stored, though getProgress returns 0 for it
        // without querying.
        if (filePath != null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues cv = new ContentValues();
                cv.put("file_path", filePath);
                cv.put("progress", progress);
                // For example, saving 5000 and then 8000 for the same path leaves a single row
                // holding 8000.
                db.delete("progress_info", "file_path=?", new String[]{filePath});
                db.insert("progress_info", null, cv);
            }
            try {
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class ProgressDbHelper extends SQLiteOpenHelper {

        public ProgressDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table if not exists progress_info(");
            sql.append("_id integer primary key autoincrement,");
            sql.append("file_path varchar(255),");
            // SQLite integer columns hold 64-bit values, so the long progress fits.
            sql.append("progress integer)");

            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
