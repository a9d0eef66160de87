/*
 * Thin wrapper that owns one AdMaterialDatabase and forwards each call to it. When the database
 * reference is null it returns null, -1 or false instead.
 */
package com.sensetime.sensear.cache;

import android.content.Context;

public class AdMaterialStore {

    private String dbPath = null;

    private AdMaterialDatabase database;

    private Context context;

    /**
     * dbPath is a directory, not a file. The database file is created inside it.
     */
    public AdMaterialStore(Context context, String dbPath) {
        this.dbPath = dbPath;
        this.context = context;
        this.database = new AdMaterialDatabase(this.context, this.dbPath);
    }

    public CacheEntry[] getAll() {

        if (database != null) {
            return database.queryAll();
        }

        return null;
    }

    public long insert(String adId, int adSize, String adFileName) {

        if (database != null) {

            // Always -1 here, because the database's insert returns a constant.
            return database.insert(adId, adSize, adFileName);
        }

        return -1;
    }

    public void touch(String adId) {

        if (database != null) {
            database.touch(adId);
        }
    }

    public boolean exists(String adId) {

        if (database != null) {

            return database.exists(adId);
        }

        return false;
    }

    public int delete(String adId) {

        if (database != null) {
            return database.delete(adId);
        }

        return -1;
    }

    public void close() {

        if (database != null) {
            database.close();
        }
    }
}
