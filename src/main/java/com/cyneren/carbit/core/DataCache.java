/*
 * Deletes everything under the app's cache dir, depth first.
 */
package com.cyneren.carbit.core;

import java.io.File;

/**
 * The app's cache folder.
 */
public final class DataCache {
    private DataCache() {
    }

    /** Empties the app's cache folder. */
    public static void flush() {
        File[] files = AppGlobals.appContext.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty folder; for a plain
        // file listFiles is null, so only this line runs.
        file.delete();
    }
}
