package com.selvolor.tools;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Size and clearing of the app's cache folders (internal and external cache dir, which also
 * hold Glide's disk cache). Both do file I/O: call them off the main thread.
 */
public class CacheUtil {

    /** Total size as text, e.g. "0M", "356.0K", "1.2M". */
    public static String getCacheSize(Context ctx) {
        long size = folderSize(ctx.getCacheDir()) + folderSize(ctx.getExternalCacheDir());
        return formatSize(size);
    }

    /** Deletes everything inside the cache folders; throws when a file could not be deleted. */
    public static void cleanCacheData(Context ctx) throws IOException {
        clearFolder(ctx.getCacheDir());
        clearFolder(ctx.getExternalCacheDir());
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists())
            return 0;
        if (file.isFile())
            return file.length();
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void clearFolder(File dir) throws IOException {
        if (dir == null || !dir.exists())
            return;
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory())
                clearFolder(child);
            if (!child.delete() && child.exists())
                throw new IOException("can not delete " + child.getPath());
        }
    }

    private static String formatSize(long size) {
        if (size <= 0)
            return "0M";
        double kb = size / 1024.0;
        if (kb < 1024)
            return String.format(Locale.US, "%.1fK", kb);
        double mb = kb / 1024.0;
        if (mb < 1024)
            return String.format(Locale.US, "%.1fM", mb);
        return String.format(Locale.US, "%.1fG", mb / 1024.0);
    }
}
