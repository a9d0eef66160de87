/*
 * Provides one process-wide material cache: getInstance lazily builds a MaterialCacheImpl under a
 * class lock and returns that same object on every later call. The base methods here only return
 * null, false or 0, or do nothing. The service and renderer in this document reach the cache only
 * through getInstance.
 */
package com.sensetime.sensear;

import android.content.Context;

class MaterialCache {
    private static volatile MaterialCache instance = null;
    protected Context context;

    /**
     * Only the first caller's context is stored; contexts passed on later calls are ignored.
     */
    public static MaterialCache getInstance(Context context) {
        if (instance == null) {
            synchronized (MaterialCache.class) {
                if (instance == null) {
                    instance = new MaterialCacheImpl(context);
                }
            }
        }
        return instance;
    }

    protected MaterialCache(Context context) {
        this.context = context;
    }

    public String getMaterialPath(String materialId) {
        return null;
    }

    public boolean isDownloaded(String materialId) {
        return false;
    }

    public void setCacheSize(int sizeInMB) {
    }

    public long getCacheSize() {
        return 0;
    }

    public void downloadMaterial(final SenseArMaterial material,
                                 final SenseArMaterialService.DownloadMaterialListener receiver) {
    }

    public void clearAll() {
    }
}
