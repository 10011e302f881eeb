/*
 * Exercises the settings backup dialog end to end: creating a backup from the main activity's
 * button, sharing and deleting it, restoring a file opened through a VIEW intent, and rejecting
 * unreadable files. Backup files are Gson JSON of BackupData encrypted with Settings.cipher, and
 * the backupOf and write helpers build such files in the cache directory. The backup finishes off
 * the main thread, so the tests poll with await, which idles the main looper until a condition
 * holds. A successful restore calls System.exit, so that test installs a SecurityManager that
 * turns the exit into an exception.
 */
package com.cyneren.carbit.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.cyneren.carbit.AppRun;
import com.cyneren.carbit.R;
import com.cyneren.carbit.c.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.Permission;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DialogBackupTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // dismissDialog is static and takes no dialog, so whatever dialog is still open is closed
        // after each test. Idling then lets the dismissal finish.
        DialogBackup.dismissDialog();
        shadowOf(app.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker thread's result has arrived. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 1000 times with a 10 ms sleep, about ten seconds in all, idling the main
        // looper each round so posted results run. If the condition is still false, assertTrue
        // fails the test. An exception thrown while idling passes straight out, which the restore
        // test relies on.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(app.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static File backupFile() {
        // Returns the first entry of files/Backup, or null when the folder is missing or empty.
        // Each test creates at most one backup, so the first entry is the one just written.
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Backup").listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    /** Launches the app and opens the create dialog from its button. */
    private static Dialog openCreateDialog() throws Exception {
        AppRun.launch().activity.get().findViewById(R.id.btn_create_backup).performClick();
        // The click opens the dialog, so the newest dialog Robolectric recorded is the create
        // dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK and waits until the backup is written. */
    private void confirmBackup(Dialog dialog) throws InterruptedException {
        dialog.findViewById(R.id.dlg_btn_ok).performClick();
        View share = dialog.findViewById(R.id.dlg_btn_action);
        // The share button turning visible is taken as the sign that the file has been written.
        await(() -> share.getVisibility() == View.VISIBLE);
    }

    @Test
    public void createWritesTheEncryptedSettingsAndTheDownloadCopy() throws Exception {
        // Stores one preference of each stored type, plus a PIDs folder file and a Charts file, so
        // every section of the backup can be checked.
        Settings.preferences.edit().putBoolean("bool", true).putFloat("float", 1.5f).putInt("int", 3)
                .putLong("long", 4L).putString("string", "text").apply();
        HashMap<String, String> pids = new HashMap<>();
        pids.put("USER", "010C");
        Settings.writeFolderFiles("PIDs", pids);
        Settings.writeFile("Charts", "speed", "chart");

        Dialog dialog = openCreateDialog();
        assertEquals("create settings backup", text(dialog, R.id.dlg_text_head));
        // The info line names the file before it is written: Backup_ followed by digits,
        // underscores or dashes, then .cbac.
        assertTrue(text(dialog, R.id.dlg_text_info).matches("Backup: Backup_[0-9_-]+\\.cbac"));

        confirmBackup(dialog);

        File backup = backupFile();
        assertEquals("Backup created\n" + backup.getName(), text(dialog, R.id.dlg_text_info));
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Backup/" + backup.getName());
        // The copy in the public Downloads/Backup folder must hold the same text as the file in
        // the app's own Backup folder.
        assertEquals(read(backup), read(download));
        // The decrypted JSON holds one object per section, each keyed by stored name: a booleans,
        // b floats, c ints, d longs, e strings, f the PIDs folder and g the Charts folder.
        JsonObject json = JsonParser.parseString(Settings.cipher.decrypt(read(backup))).getAsJsonObject();
        assertTrue(json.getAsJsonObject("a").get("bool").getAsBoolean());
        assertEquals(1.5f, json.getAsJsonObject("b").get("float").getAsFloat(), 0f);
        assertEquals(3, json.getAsJsonObject("c").get("int").getAsInt());
        assertEquals(4L, json.getAsJsonObject("d").get("long").getAsLong());
        assertEquals("text", json.getAsJsonObject("e").get("string").getAsString());
        assertEquals("010C", json.getAsJsonObject("f").get("USER").getAsString());
        assertEquals("chart", json.getAsJsonObject("g").get("speed").getAsString());

        // Once the backup is done, OK closes the dialog.
        dialog.findViewById(R.id.dlg_btn_ok).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareSendsTheFileAndClosingDeletesIt() throws Exception {
        Dialog dialog = openCreateDialog();
        confirmBackup(dialog);
        File backup = backupFile();

        dialog.findViewById(R.id.dlg_btn_action).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent. Its stream is a content URI from the app's
        // file provider under the backup path, not a file URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.cyneren.carbit.fileprovider/backup/" + backup.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        // Cancel deletes the backup file this dialog created.
        dialog.findViewById(R.id.dlg_btn_cancel).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertFalse(backup.exists());
    }

    /** A backup file as the dialog writes it, holding these pids and one int setting. */
    private File backupOf(String name, HashMap<String, String> pids) throws IOException {
        // Every typed map must be set, even when empty, before the data is serialized with Gson
        // and encrypted with Settings.cipher. The int and string entries are what the restore test
        // checks afterwards.
        DialogBackup.BackupData data = new DialogBackup.BackupData();
        data.boolPrefs = new HashMap<>();
        data.floatPrefs = new HashMap<>();
        data.intPrefs = new HashMap<>();
        data.intPrefs.put("GlobalSettings_responseTimeout", 900);
        data.intPrefs.put("GaugeSettings_count", 6);
        data.longPrefs = new HashMap<>();
        data.stringPrefs = new HashMap<>();
        data.stringPrefs.put("ProfileSettings_profiles", "[car]");
        data.pids = pids;
        return write(name, Settings.cipher.encrypt(new Gson().toJson(data)));
    }

    private File write(String name, String content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Builds a VIEW intent for the file's URI, addressed to com.cyneren.carbit.c.d. The restore
     * test launches the app with it, and the rejection test hands it to showDialog.
     */
    private static Intent view(File file) {
        return new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), RuntimeEnvironment.getApplication(), com.cyneren.carbit.c.d.class);
    }

    /** Stops System.exit, which a successful restore calls. */
    private static class ExitCalled extends SecurityException {
    }

    @Test
    public void restoreReplacesTheSettingsAndEndsTheProcess() throws Exception {
        HashMap<String, String> pids = new HashMap<>();
        pids.put("USER", "010D");
        File backup = backupOf("saved.cbac", pids);
        // commit writes at once, so these values are in place before the launch. The restore must
        // then remove "old" entirely.
        Settings.preferences.edit().putString("old", "gone").putInt("GlobalSettings_responseTimeout", 100).commit();

        AppRun.launch(view(backup));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("settings backup file detected", text(dialog, R.id.dlg_text_head));

        SecurityManager saved = System.getSecurityManager();
        // checkPermission allows everything, so only checkExit differs. System.exit then throws
        // ExitCalled instead of ending the JVM that runs the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }
        });
        try {
            dialog.findViewById(R.id.dlg_btn_ok).performClick();
            // The condition never holds, so await keeps idling the looper until the restore calls
            // System.exit and ExitCalled escapes. If exit never comes, await ends with an
            // AssertionError and assertThrows fails.
            assertThrows(ExitCalled.class, () -> await(() -> false));
        } finally {
            // Restored in finally, so later code in the same JVM sees the previous manager even
            // when an assertion fails.
            System.setSecurityManager(saved);
        }

        assertEquals("[car]", Settings.preferences.getString("ProfileSettings_profiles", null));
        assertEquals(6, Settings.preferences.getInt("GaugeSettings_count", 0));
        // The backup held 900 for this key and the app held 100 before the restore, yet the key is
        // expected to be absent afterwards.
        assertFalse(Settings.preferences.contains("GlobalSettings_responseTimeout"));
        assertFalse(Settings.preferences.contains("old"));
        assertEquals(pids, Settings.readFolderFiles("PIDs"));
    }

    @Test
    public void rejectedFilesShowTheErrorAndOpenNoDialog() throws Exception {
        AppRun run = AppRun.launch();
        HashMap<String, String> noUser = new HashMap<>();
        noUser.put("OTHER", "0105");
        // Three rejected files: a .txt name with valid encrypted content, a .cbac file whose text
        // is not encrypted, and a valid backup whose PIDs lack the USER entry.
        File[] rejected = {
                write("saved.txt", Settings.cipher.encrypt("{}")),
                write("plain.cbac", "not a backup"),
                backupOf("nouser.cbac", noUser),
        };
        for (File file : rejected) {
            // Resetting the toast shadow each round means the assertion sees only this file's
            // toast. The file name labels any failure.
            ShadowToast.reset();
            DialogBackup.showDialog(run.activity.get(), view(file));
            assertEquals(file.getName(), "The backup file could not be read", ShadowToast.getTextOfLatestToast());
            assertNull(file.getName(), ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void aSecondDialogIsNotOpenedWhileOneIsOpen() throws Exception {
        AppRun run = AppRun.launch();
        View button = run.activity.get().findViewById(R.id.btn_create_backup);

        button.performClick();
        // The second click comes while the first dialog is still open, and it must not show
        // another one.
        button.performClick();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
