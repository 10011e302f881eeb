/*
 * Holds the preferences and backup cipher that CarBitApp sets, and reads and writes UTF-8 text
 * files in named folders under the app's files dir, plus files under the public Download folder.
 * Every folder path goes through folder, which needs AppGlobals.appContext to be set first. Reads
 * and batch writes swallow I/O errors file by file, so a result can silently miss files; writeFile
 * and writeDownloadFile throw instead.
 */
package com.cyneren.carbit.c;

import android.content.SharedPreferences;
import android.os.Environment;

import com.cyneren.carbit.core.AppGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings: its preferences, the cipher of its backups, and the files it keeps in
 * folders of its files dir. preferences and cipher are set when the app starts.
 */
public final class Settings {
    public static SharedPreferences preferences;
    public static BackupCipher cipher;

    private Settings() {
    }

    /** Commits the preferences, so that nothing written with apply() is still pending. */
    public static void saveAll() {
        // commit blocks the calling thread until the write has finished.
        preferences.edit().commit();
    }

    /** File name to content of each file in the folder; empty when there are none. */
    public static HashMap<String, String> readFolderFiles(String folder) {
        HashMap<String, String> result = new HashMap<>();
        // listFiles gives null when the folder is missing, so a folder that was never written
        // reads as an empty map.
        File[] files = folder(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                try (InputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the file, which ends the loop; it cannot
                    // return 0 for this non-empty buffer.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // Keyed by the bare file name; subfolders were skipped above, so nested files
                    // never appear.
                    result.put(file.getName(), out.toString("UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /** Writes each entry as a file of the folder; a null map writes nothing. */
    public static void writeFolderFiles(String folder, Map<String, String> files) {
        if (files == null) {
            return;
        }
        for (Map.Entry<String, String> entry : files.entrySet()) {
            try {
                // Each entry is written on its own, so one file that fails does not stop the rest.
                writeFile(folder, entry.getKey(), entry.getValue());
            } catch (IOException ignored) {
            }
        }
    }

    public static void writeFile(String folder, String name, String content) throws IOException {
        write(new File(folder(folder), name), content);
    }

    public static void deleteFile(String folder, String name) {
        new File(folder(folder), name).delete();
    }

    /** Writes the file under the device's Download folder. */
    public static void writeDownloadFile(String path, String content) throws IOException {
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), path), content);
    }

    private static File folder(String folder) {
        return new File(AppGlobals.appContext.getFilesDir(), folder);
    }

    private static void write(File file, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        File parent = file.getParentFile();
        // Creates missing parent folders; isDirectory is checked first because mkdirs returns
        // false for a folder that already exists.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // FileOutputStream truncates an existing file, so the new content replaces it rather than
        // being appended.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
