package com.sensetime.sensear.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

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
     * Closes the stream when there is one; a failure to close is only printed.
     */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The last segment of a path.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
