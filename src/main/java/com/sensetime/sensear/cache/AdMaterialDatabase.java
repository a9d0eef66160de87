/*
 * Keeps one SQLite table of cached ad material records (id, size, file name, last-used time) in a
 * database file inside a directory the caller chooses. Each public method opens its own connection
 * through the SQLiteOpenHelper, runs one statement and closes the connection in a finally block,
 * so no connection stays open between calls. Errors are swallowed. insert, delete and touch always
 * return -1, queryAll gives null for an error or an empty table, and exists gives false for an
 * error. Only insert rebuilds the directory and schema when the database file has gone missing
 * from disk.
 */
package com.sensetime.sensear.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.sensetime.sensear.util.FileUtil;

import java.io.File;

/**
 * AdMaterialDatabase 是一个数据库操作辅助类，可以对缓存在本地的广告物料进行增删改查操作。
 */
public class AdMaterialDatabase extends SQLiteOpenHelper {

    /**
     * The helper's file is the directory, a separator and this name, so each directory gets its
     * own database.
     */
    private final static String DATABASE_NAME = "st_ad_material_db";

    private final static String TABLE_NAME = "st_download_ad_manager";

    /**
     * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade with the new number.
     */
    private final static int DATABASE_VERSION = 1;

    /**
     * The same full path given to the superclass, kept so insert can check whether the file still
     * exists on disk.
     */
    private String databasePath;

    private String directory;

    public AdMaterialDatabase(Context context, String directory) {
        // A full path rather than a bare name is passed, so the database lives in the given
        // directory instead of the app's default database folder.
        super(context, directory + File.separator + DATABASE_NAME, null, DATABASE_VERSION);
        this.directory = directory;
        this.databasePath = directory + File.separator + DATABASE_NAME;
    }

    /**
     * 构造数据表结构。
     */
    public void onCreate(SQLiteDatabase db) {

        try {
            // ad_id is the primary key, so a second insert with the same id fails. update_time
            // holds milliseconds and sets the order used by queryAll.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + "ad_id VARCHAR(36) PRIMARY KEY," + "ad_size INTEGER NOT NULL," + "ad_file_name VARCHAR(128) NOT NULL," + "update_time BIGINT NOT NULL )");
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 数据库升级方法。
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only newVersion 1 is handled: the table is dropped and rebuilt, which discards every
        // cached record. Any other version leaves the schema as it is.
        switch (newVersion) {

        case 1:

            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
            break;
        }
    }

    /**
     * 插入一条新的广告物料缓存记录，始终返回-1
     */
    public long insert(String adId, int adSize, String adFileName) {

        SQLiteDatabase db = null;

        try {

            // Covers the case where the file was removed behind the helper's back: the directory
            // is recreated and the table created before the helper opens the file. Errors from
            // this step are only printed, and the insert still goes ahead.
            if (!new File(databasePath).exists()) {

                FileUtil.ensureDirectory(this.directory);

                SQLiteDatabase dbCreate = null;
                try {
                    dbCreate = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
                    onCreate(dbCreate);

                } catch (SQLiteException e) {
                    e.printStackTrace();
                } finally {

                    if (dbCreate != null) {
                        dbCreate.close();
                    }
                }
            }

            // When the helper creates a new file here, it calls onCreate, so the table exists
            // before the insert.
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ad_id", adId);
            values.put("ad_size", adSize);
            values.put("ad_file_name", adFileName);
            // Stamps the record with the current time in milliseconds, so a new insert sorts last
            // in queryAll.
            values.put("update_time", System.currentTimeMillis());
            // The row id this returns is discarded. A duplicate ad_id makes the insert fail and
            // leaves the existing row unchanged.
            db.insert(TABLE_NAME, null, values);
        } catch (SQLiteDiskIOException e) {

            e.printStackTrace();

        } catch (Throwable e) {
            // 其他异常直接忽略
        } finally {

            if (db != null)
                db.close();

        }

        // The return value can't tell success from failure. Callers can use exists to check
        // instead.
        return -1;
    }

    /**
     * 删除指定 adId 对应的记录，始终返回-1
     */
    public int delete(String adId) {

        SQLiteDatabase db = null;
        // A bound parameter keeps adId out of the SQL text, so any string is matched literally.
        String where = "ad_id = ?";
        String[] whereValue = { adId };

        try {
            db = this.getWritableDatabase();

            db.delete(TABLE_NAME, where, whereValue);

        } catch (Throwable ex) {
            // 删除失败时忽略异常
        } finally {

            if (db != null)
                db.close();

        }

        return -1;
    }

    /**
     * 查询缓存数据库里面的广告物料记录并存放于内存 成功返回CacheEntry[] 失败返回null
     */
    public CacheEntry[] queryAll() {

        SQLiteDatabase db = null;
        Cursor c = null;

        // Oldest update_time first, so index 0 of the result is the record that was inserted or
        // touched least recently.
        String order = "update_time ASC";

        try {

            db = this.getReadableDatabase();

            c = db.query(TABLE_NAME, null, null, null, null, null, order);

            // An empty table falls through to the final return null, so callers get null both for
            // "no records" and for "query failed".
            if (c != null && c.getCount() > 0) {

                // The array is sized from the row count and filled in cursor order.
                CacheEntry[] results = new CacheEntry[c.getCount()];
                c.moveToFirst();

                int index = 0;

                do {
                    CacheEntry entry = new CacheEntry();
                    entry.id = c.getString(c.getColumnIndexOrThrow("ad_id"));
                    entry.size = c.getInt(c.getColumnIndexOrThrow("ad_size"));
                    entry.fileName = c.getString(c.getColumnIndexOrThrow("ad_file_name"));
                    entry.updateTime = c.getLong(c.getColumnIndexOrThrow("update_time"));
                    results[index++] = entry;
                } while (c.moveToNext());

                return results;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes the cursor and the connection before this null
            // reaches the caller.
            return null;
        } finally {

            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return null;
    }

    /**
     * 查找指定 adId 对应的记录是否存在 存在返回true 不存在返回false
     */
    public boolean exists(String adId) {

        SQLiteDatabase db = null;
        Cursor cursor = null;

        // Only the key column is fetched, because only the row count matters.
        String columns[] = { "ad_id" };
        String where = "ad_id = ?";
        String[] whereValue = { adId };

        try {

            db = this.getReadableDatabase();

            cursor = db.query(TABLE_NAME, columns, where, whereValue, null, null, null);

            if (cursor == null) {
                return false;
            }

            // ad_id is the primary key, so the count can only be 0 or 1.
            return cursor.getCount() == 1;

        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return false;
    }

    /**
     * 更新指定 adId 对应的广告物料记录的 updateTime 字段，始终返回-1
     */
    public int touch(String adId) {

        SQLiteDatabase db = null;

        String where = "ad_id = ?";
        String[] whereValue = { adId };

        try {
            db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Only update_time changes, which moves this record to the end of queryAll's order. An
            // unknown adId updates no rows and raises no error.
            values.put("update_time", System.currentTimeMillis());
            db.update(TABLE_NAME, values, where, whereValue);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // 其他异常直接忽略
        } finally {

            if (db != null)
                db.close();
        }

        return -1;
    }

}
