/*
 * Keeps downloaded ad materials in a directory under the app's external cache, with a size-bounded
 * index (MaterialFileCache) mirrored by records in an AdMaterialStore. The constructor opens the
 * store and builds the index from its records, and the index's eviction listener deletes the
 * record of each evicted id. Downloads run as DownloadTask instances on the AsyncTask thread pool
 * and are tracked by material id in downloadTasks, so a repeat request reuses the running task.
 * When a download completes, the callback writes the record and the index entry and drops the
 * task. After clearAll the store stays closed until a later call to ensureDiskCache reopens it.
 */
package com.sensetime.sensear;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.sensetime.sensear.cache.AdMaterialStore;
import com.sensetime.sensear.cache.CacheEntry;
import com.sensetime.sensear.cache.DownloadTask;
import com.sensetime.sensear.cache.MaterialFileCache;
import com.sensetime.sensear.util.FileUtil;
import com.sensetime.sensear.util.LogUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

/**
 * Download ad materials, and cache them internally with limited storage size.
 * Manage size of material cache.
 */
class MaterialCacheImpl extends MaterialCache {
    private static final String TAG = MaterialCacheImpl.class.getSimpleName();
    private AdMaterialStore diskCache = null;
    private MaterialFileCache memoryCache = null;
    private String cacheDir;

    /**
     * Material id to its running download; an entry lives from the start of a download until
     * onStored or onFailed removes it.
     */
    private HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();

    protected MaterialCacheImpl(Context context) {
        super(context);

        cacheDir = this.context.getExternalCacheDir() + File.separator + "SARA_fpQN6O";

        // check cache dir is accessible
        File f = new File(this.cacheDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        diskCache = new AdMaterialStore(context, cacheDir);
        initMemoryCache(262144000); // 250 MB cache size
    }

    /**
     * Recreates the directory if it was deleted and reopens the store after clearAll set it to
     * null; most public methods call this first.
     */
    private void ensureDiskCache() {
        // check cache dir is accessible
        File f = new File(this.cacheDir);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (diskCache == null) {
            diskCache = new AdMaterialStore(context, cacheDir);
        }
    }

    @Override
    public String getMaterialPath(String id) {
        // Looks only in the index, so an id that is missing there yields null even if a file for
        // it exists on disk.
        MaterialFileCache.FileEntry entry = memoryCache.get(id);
        if (entry == null) {
            return null;
        }
        // On a hit, both the store record and the index entry are refreshed before the full path
        // is built from the entry's file name.
        diskCache.touch(id);
        memoryCache.put(id, entry);
        return cacheDir + File.separator + entry.getFileName();
    }

    @Override
    public boolean isDownloaded(String id) {
        ensureDiskCache();

        // The store's own lookup is used only when no index was ever built.
        if (memoryCache != null) {
            MaterialFileCache.FileEntry entry = memoryCache.get(id);
            return entry != null;
        } else {
            return diskCache.exists(id);
        }
    }

    @Override
    public void setCacheSize(int maxSize) {
        // maxSize is in megabytes; the caches count bytes. From API 21, the existing cache is
        // resized in place. Older versions rebuild the memory cache from the disk records.
        int maxBytes = maxSize * 1024 * 1024;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            memoryCache.resize(maxBytes);
        } else {
            initMemoryCache(maxBytes);
        }
    }

    private void initMemoryCache(int size) {
        // While the store is closed after clearAll this returns at once, and the previous index
        // stays in use.
        if (diskCache == null) {
            return;
        }
        ensureDiskCache();

        // The new index replaces the old one and is filled only from store records, each put with
        // its stored size and file name.
        memoryCache = new MaterialFileCache(size, cacheDir);
        CacheEntry[] entries = diskCache.getAll();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                memoryCache.put(entries[i].id, new MaterialFileCache.FileEntry(entries[i].size,
                        entries[i].fileName));
            }
        }

        // The listener is attached after the loop, so it is not yet in place while the records are
        // loaded.
        memoryCache.setEvictionListener(new MaterialFileCache.EvictionListener() {
            @Override
            public void onEvicted(String id) {
                diskCache.delete(id);
            }
        });
    }

    /**
     * Success is routed to memoryListener; failure only drops the task entry, so the next
     * downloadMaterial for that id starts a new task.
     */
    private DownloadTask.CompletionCallback downloadListener =
            new DownloadTask.CompletionCallback() {
                @Override
                public void onCached(String id, String fileName, int size) {
                    memoryListener.onStored(id, fileName, size);
                }

                @Override
                public void onFailed(SenseArMaterial material) {
                    downloadTasks.remove(material.id);
                }
            };
    private MaterialFileCache.StoreListener memoryListener = new MaterialFileCache.StoreListener() {
        @Override
        public void onStored(String id, String fileName, int size) {
            // Records are written only while a memory cache exists. The task entry is removed
            // either way. A clearAll during the download closed the disk store, so it is reopened.
            ensureDiskCache();
            if (memoryCache != null) {
                diskCache.insert(id, size, fileName);
                memoryCache.put(id, new MaterialFileCache.FileEntry(size, fileName));
            }

            downloadTasks.remove(id);
        }
    };


    @Override
    public void downloadMaterial(SenseArMaterial material,
                                 SenseArMaterialService.DownloadMaterialListener listener) {
        LogUtil.debug(TAG, "downloadMaterial:" + material.id);
        ensureDiskCache();

        try {
            // A malformed material URL throws here and is caught below, where the listener is
            // told of the failure.
            URL url = new URL(material.materials);
            // An id already in the index succeeds at once with no network request, but only after
            // the URL parse above has passed.
            MaterialFileCache.FileEntry entry = this.memoryCache.get(material.id);
            if (entry != null) {
                LogUtil.debug(TAG, "ad is alrealdy download");
                if (listener != null) {
                    listener.onSuccess(material);
                }
            } else {
                // A task already running for this id is kept and handed the newest listener
                // instead of starting a second download.
                DownloadTask task = downloadTasks.get(material.id);
                LogUtil.debug(TAG, "go to download ad materials");
                if (task == null) {
                    LogUtil.debug(TAG, "task is null");
                    // The task is registered under the material id after it starts, so later
                    // requests for the same id find it.
                    task = new DownloadTask(material, url, cacheDir, listener, downloadListener);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    downloadTasks.put(material.id, task);
                } else {
                    LogUtil.debug(TAG, "task is not null");
                    task.setListener(listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(material, SenseArMaterialService.DownloadErrorCode.UnknownError,
                        "Download failed!");
            }
        }
    }

    @Override
    public long getCacheSize() {
        File dir = new File(this.cacheDir);
        try {
            // Measures the bytes actually in the directory, not the index's own total; if the walk
            // throws, the result is 0.
            return FileUtil.getDirSize(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void clearAll() {
        File dir = new File(this.cacheDir);
        // The store is closed and nulled before its directory is deleted; ensureDiskCache reopens
        // it on the next call that needs it.
        if (diskCache != null) {
            diskCache.close();
            diskCache = null;
        }
        deleteRecursively(dir);

        memoryCache.clearAll();
    }

    /**
     * Delete files and dir recursively
     */
    public static boolean deleteRecursively(File dir) {
        // Subdirectories are emptied by recursion and files are deleted one by one, ignoring each
        // result; the return value is only whether the directory itself could be deleted, which
        // fails if any child remained.
        if (dir.exists()) {
            File[] children = dir.listFiles();
            if (children == null) {
                return true;
            }

            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    deleteRecursively(children[i]);
                } else {
                    children[i].delete();
                }
            }
        }

        return dir.delete();
    }
}
