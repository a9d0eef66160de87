package com.sensetime.sensear.util;

import java.io.File;

public class FileUtil {

    /**
     * Creates the directory and its parents when missing. Returns true when it exists afterwards.
     */
    public static boolean ensureDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Bytes of all files under dir.
     */
    public static long getDirSize(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirSize(child) : child.length();
            }
        }
        return size;
    }

    /**
     * The last segment of a path.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
