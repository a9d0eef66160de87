package com.sensetime.sensear.cache;

/**
 * One cached material record, as AdMaterialDatabase stores it.
 */
public class CacheEntry {
    public String id;
    public int size;
    public String fileName;
    public long updateTime;
}
