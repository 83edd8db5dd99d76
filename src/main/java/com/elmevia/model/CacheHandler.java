/*
 * Names the app's cache subfolders, creating them on request, and empties folders recursively.
 */
package com.elmevia.model;

import android.content.Context;

import java.io.File;

public class CacheHandler {
    public static File getSaveWebImageCacheDir(Context context) {
        return cacheDir(context, "webimage");
    }

    public static File getSaveAdverCacheDir(Context context) {
        return cacheDir(context, "advertise");
    }

    private static File cacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // Creates the folder if it is absent, so callers can write into it straight away.
        dir.mkdirs();
        return dir;
    }

    /**
     * Deletes everything inside the folder; the folder itself stays for the caches that use it.
     */
    public static void deleteDirAndFile(String path) {
        // listFiles gives null for a missing path or a plain file, which leaves nothing to do.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // A subfolder is emptied first, since File.delete removes only empty folders.
                    deleteDirAndFile(file.getPath());
                }
                file.delete();
            }
        }
    }
}
