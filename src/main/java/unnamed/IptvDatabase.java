/*
 * Stores IptvChannel rows in a SQLite table reached through a private SQLiteOpenHelper on the
 * application context. Each public method opens the database, runs one query or write, and closes
 * it. Rows are matched on the channel's own id column rather than the autoincrement _id, and
 * saveChannel looks up that id to choose between inserting and updating.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torsavia.cast.xcast.MyApplication;

import java.util.ArrayList;

public class IptvDatabase {

    /**
     * Each IptvDatabase instance creates its own helper on the application context.
     */
    private IptvDbHelper dbHelper = new IptvDbHelper(MyApplication.getAppContext());

    /**
     * 保存一个频道
     */
    public void insertChannel(IptvChannel channel) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            ContentValues cv = new ContentValues();
            cv.put("name", channel.name);
            cv.put("url", channel.url);
            // insertChannel adds a row even if one with this id already exists; saveChannel does
            // the id check first.
            cv.put("id", channel.id);
            db.insert("iptv_table", null, cv);
        }
        db.close();
    }

    /**
     * 删除频道
     */
    public void deleteChannel(IptvChannel channel) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // The id is passed as a string selection argument, and every row with that id is
            // deleted.
            db.delete("iptv_table", "id=?", new String[] { "" + channel.id });
        }
        db.close();
    }

    /**
     * 保存频道 如果频道不存在则直接插入 如果频道存在则直接更新
     */
    public void saveChannel(IptvChannel channel) {
        // getChannel opens and closes the database by itself before the write below opens it
        // again.
        IptvChannel dbChannel = getChannel(channel.id);
        if (dbChannel == null) {
            insertChannel(channel);
        } else {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                ContentValues cv = new ContentValues();
                cv.put("url", channel.url);
                cv.put("name", channel.name);
                // Changes name and url on every row with this id; the id itself stays as it is.
                db.update("iptv_table", cv, "id=?", new String[] { "" + channel.id });
                db.close();
            }
        }
    }

    /**
     * 根据频道ID获取一个频道
     */
    public IptvChannel getChannel(long cid) {
        IptvChannel channel = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query("iptv_table", null, "id=?", new String[] { "" + cid }, null, null, null);
            // Only the first matching row is read, even if several share the id.
            if (cursor != null && cursor.moveToNext()) {
                channel = cursorToChannel(cursor);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();
        return channel;
    }

    /**
     * 获取所有的频道
     */
    public ArrayList<IptvChannel> getAllChannels() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = db.query("iptv_table", null, null, null, null, null, null, null);
        ArrayList<IptvChannel> items = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            items.add(cursorToChannel(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return items;
    }

    /**
     * 将Cursor转换成IptvChannel
     */
    private IptvChannel cursorToChannel(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
        // cursor.
        int nameIndex = cursor.getColumnIndexOrThrow("name");
        int urlIndex = cursor.getColumnIndexOrThrow("url");
        int idIndex = cursor.getColumnIndexOrThrow("id");

        String channelName = cursor.getString(nameIndex);
        String channelUrl = cursor.getString(urlIndex);
        long channelId = cursor.getLong(idIndex);

        IptvChannel channel = new IptvChannel();
        channel.url = channelUrl;
        channel.name = channelName;
        channel.id = channelId;

        return channel;
    }

    /**
     * Database version 1: onCreate builds the table when the file is first created, and onUpgrade
     * does nothing.
     */
    private static class IptvDbHelper extends SQLiteOpenHelper {

        public IptvDbHelper(Context context) {
            super(context, "iptv_db.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            sql.append("create table if not exists iptv_table(");
            // _id is the table's own key; the channel id below has no unique constraint.
            sql.append("_id integer primary key autoincrement,");
            sql.append("id integer,");
            sql.append("name varchar(255),");
            sql.append("url varchar(255))");
            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
