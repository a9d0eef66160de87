/*
 * An in-memory LRU index of cached material files, weighted by each entry's size. When LruCache
 * evicts an entry, the matching file is deleted from disk and an optional listener is told the
 * key. Eviction happens when a put pushes the total above maxSize, or on trimToSize or evictAll.
 * An explicit remove, or a put that replaces an entry, is not an eviction here, so its file stays
 * on disk.
 */
package com.sensetime.sensear.cache;

import android.util.LruCache;

import java.io.File;

public class MaterialFileCache extends LruCache<String, MaterialFileCache.FileEntry> {

    private String directory;

    private EvictionListener listener;

    public MaterialFileCache(int maxSize, String directory) {
        super(maxSize);
        this.directory = directory;
    }

    public void setEvictionListener(EvictionListener listener) {
        this.listener = listener;
    }

    protected void deleteEvicted(boolean evicted, String key, FileEntry oldValue, FileEntry newValue) {
        // Only removals flagged as evictions delete files. The file is found by joining the cache
        // directory and the entry's file name.
        if (evicted && oldValue != null) {
            File file = new File(directory + File.separator + oldValue.fileName);
            if (file.exists()) {
                file.delete();
            }
            if (listener != null) {
                listener.onEvicted(key);
            }
        }
    }

    @Override
    public void trimToSize(int maxSize) {
        super.trimToSize(maxSize);
    }

    /**
     * maxSize is in the same units as FileEntry.size, because LruCache sums this weight.
     */
    protected int entrySize(String key, FileEntry value) {
        return value.size;
    }

    // 清空缓存时不通知监听器
    public void clearAll() {
        // evictAll still deletes every file on disk. Only the listener callback is turned off, and
        // the listener is restored afterwards.
        EvictionListener cacheListener = listener;
        listener = null;
        super.evictAll();
        listener = cacheListener;
    }

    @Override
    protected int sizeOf(String key, FileEntry value) {
        return entrySize(key, value);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, FileEntry oldValue, FileEntry newValue) {
        deleteEvicted(evicted, key, oldValue, newValue);
    }

    public static class FileEntry {

        int size;
        String fileName;

        public FileEntry(int size, String fileName) {
            this.size = size;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    public interface EvictionListener {

        void onEvicted(String key);
    }

    public interface StoreListener {

        void onStored(String key, String fileName, int size);
    }
}
