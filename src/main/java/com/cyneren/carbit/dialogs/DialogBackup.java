/*
 * Shows one full-screen dialog that either writes an encrypted backup of the app settings or
 * restores settings from a backup file passed in by an intent. showDialog picks the mode by
 * whether the intent is null; in restore mode it reads and checks the file first and keeps the
 * parsed result in the static backupData. The OK button then calls startBackup or restoreSettings,
 * which do their work on a new thread and post the outcome back through AppGlobals.activity. The
 * static fields dialog, success, backupName and backupData carry state between these steps, and
 * dialog being non-null marks a dialog as open. A backup holds the SharedPreferences split by type
 * plus the maps read from the PIDs and Charts folders, as Gson JSON encrypted with
 * Settings.cipher; a successful restore ends the process.
 */
package com.cyneren.carbit.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cyneren.carbit.R;
import com.cyneren.carbit.core.AppGlobals;
import com.cyneren.carbit.core.DataCache;
import com.cyneren.carbit.c.Settings;
import com.cyneren.carbit.core.ViewUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import bootstrap.Bootstrap;
import util.AppUtils;

/**
 * Класс диалога создания резервной копии
 */
public abstract class DialogBackup {
    /**
     * Диалог
     */
    private static Dialog dialog;
    /**
     * Результат выполнения бэкапа
     */
    private static boolean success;
    /**
     * Имя файла создаваемой резервной копии
     */
    private static String backupName = "";
    /**
     * Передаваемые данные бэкапа (ключи JSON в файле резервной копии заданы явно)
     */
    static class BackupData {
        /**
         * Gson reads and writes these fields under the single-letter keys, so renaming a key makes
         * files written earlier load with null fields, which readBackupFile rejects.
         */
        @SerializedName("a")
        public HashMap<String, Boolean> boolPrefs;
        @SerializedName("b")
        public HashMap<String, Float> floatPrefs;
        @SerializedName("c")
        public HashMap<String, Integer> intPrefs;
        @SerializedName("d")
        public HashMap<String, Long> longPrefs;
        @SerializedName("e")
        public HashMap<String, String> stringPrefs;
        /**
         * pids and charts stay null when their folder yields an empty map, and Gson then leaves
         * them out of the JSON.
         */
        @SerializedName("f")
        public HashMap<String, String> pids;
        @SerializedName("g")
        public HashMap<String, String> charts;
    }
    /**
     * Передаваемые данные бэкапа
     */
    private static BackupData backupData;
    /**
     * Возвращает имя бэкапа
     */
    static String getBackupName() {
        // Set only in create mode of showDialog; the share button, the dismiss listener and
        // startBackup all read it.
        return backupName;
    }
    /**
     * Восстанавливает настройки приложения (покидает приложение)
     */
    private static void restoreSettings(View v, Context context) {
        // Does nothing unless showDialog has already read a backup that passed the checks in
        // readBackupFile.
        if (backupData != null) {
            // Removing the listener stops a second tap from starting another restore thread while
            // this one runs.
            v.setOnClickListener(null);
            showProgress(context);

            // Preferences and folder files are written off the UI thread; the folder writes run
            // even if restorePreferences failed, and success reflects only the preferences.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    success = restorePreferences(backupData);
                    Settings.writeFolderFiles("PIDs", backupData.pids);
                    Settings.writeFolderFiles("Charts", backupData.charts);

                    Activity activity = AppGlobals.activity;
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog may have been cancelled while the thread ran; its
                                // result is then dropped.
                                if (dialog != null){
                                    if (success) {
                                        // System.exit ends the process on success, so on this path
                                        // the dialog is never dismissed.
                                        System.exit(0);
                                    } else {
                                        AppUtils.showMessage(AppGlobals.appContext.getString(R.string.backup_error));
                                        dismissDialog();
                                    }
                                }
                            }
                        });
                    } else {
                        dismissDialog();
                    }
                }
            });
            thread.start();
        }
    }
    /**
     * Закрыть диалог
     */
    public static void dismissDialog() {
        // cancel() fires the dismiss listener set in showDialog, which clears the static dialog
        // field and deletes the backup named by backupName.
        if (dialog != null) {
            dialog.cancel();
        }
    }
    /**
     * Функция создает резервную копию настроек приложения
     */
    private static String buildBackupString() {
        // Returns null when the cipher or preferences are not set up, or when Gson throws, so
        // callers get either encrypted text or null.
        if (Settings.cipher != null && Settings.preferences != null) {
            BackupData backupData = new BackupData();

            Gson gson = new Gson();

            // Each value is sorted by its runtime type into one of the five typed maps, e.g. a key
            // holding true goes to boolPrefs and one holding 5L to longPrefs; values of any other
            // type, such as string sets, are left out.
            Map<String, ?> prefsMap = Settings.preferences.getAll();

            backupData.boolPrefs = new HashMap<>();
            backupData.floatPrefs = new HashMap<>();
            backupData.intPrefs = new HashMap<>();
            backupData.longPrefs = new HashMap<>();
            backupData.stringPrefs = new HashMap<>();

            for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean) {
                    backupData.boolPrefs.put(key, ((Boolean) v).booleanValue());
                } else if (v instanceof Float) {
                    backupData.floatPrefs.put(key, ((Float) v).floatValue());
                } else if (v instanceof Integer) {
                    backupData.intPrefs.put(key, ((Integer) v).intValue());
                } else if (v instanceof Long) {
                    backupData.longPrefs.put(key, ((Long) v).longValue());
                } else if (v instanceof String) {
                    backupData.stringPrefs.put(key, ((String) v));
                }
            }

            // An empty folder map leaves the field null instead of storing an empty map.
            HashMap<String, String> chartsData = Settings.readFolderFiles("Charts");
            if (!chartsData.isEmpty()) {
                backupData.charts = chartsData;
            }

            HashMap<String, String> pids = Settings.readFolderFiles("PIDs");
            if (!pids.isEmpty()) {
                backupData.pids = pids;
            }

            String jsonPrefs = null;

            try {
                jsonPrefs = gson.toJson(backupData);
            } catch (Exception ignored) {}

            if (jsonPrefs != null) {
                // The encrypted JSON is the whole file content; readBackupFile decrypts it with
                // the same Settings.cipher.
                return Settings.cipher.encrypt(jsonPrefs);
            }
        }
        return null;
    }
    /**
     * Восстанавливает все настройки приложения и возвращает true в случае успеха
     * @param backupData сконвертированный объект из бэкапа настроек
     */
    private static boolean restorePreferences(BackupData backupData) {
        // Any exception, including a null typed map in the backup, makes the result false; the
        // editor is then never committed, so stored preferences stay as they were.
        boolean result = true;
        try {
            SharedPreferences.Editor prefEdit = Settings.preferences.edit();
            // clear() means preferences absent from the backup are removed rather than kept;
            // Android applies the clear before the puts when committing.
            prefEdit.clear();

            for (Map.Entry<String, Boolean> entry : backupData.boolPrefs.entrySet()) {
                prefEdit.putBoolean(entry.getKey(), entry.getValue().booleanValue());
            }
            for (Map.Entry<String, Float> entry : backupData.floatPrefs.entrySet()) {
                prefEdit.putFloat(entry.getKey(), entry.getValue().floatValue());
            }
            for (Map.Entry<String, Integer> entry : backupData.intPrefs.entrySet()) {
                // The two response timeout keys are never restored, and since clear() already ran
                // they end up unset after a restore.
                if(!entry.getKey().equals("GlobalSettings_responseTimeout") && !entry.getKey().equals("GlobalSettings_lastResponseTimeout")) {
                    prefEdit.putInt(entry.getKey(), entry.getValue().intValue());
                }
            }
            for (Map.Entry<String, Long> entry : backupData.longPrefs.entrySet()) {
                prefEdit.putLong(entry.getKey(), entry.getValue().longValue());
            }
            for (Map.Entry<String, String> entry : backupData.stringPrefs.entrySet()) {
                prefEdit.putString(entry.getKey(), entry.getValue());
            }
            // commit writes synchronously, so the values are stored before the UI thread calls
            // System.exit.
            prefEdit.commit();
        } catch (Exception error) { result = false; }
        return result;
    }
    /**
     * Делает попытку прочитать файл из бэкапа настроек и вернуть его содержимое
     * @param intent интент от системы андроид
     * @return сконвертированный объект из бэкапа настроек
     */
    private static BackupData readBackupFile(Intent intent){
        StringBuilder result = new StringBuilder(0);

        BufferedReader in = null;

        Uri uri = intent.getData();

        // Only a URI path ending in .cbac is accepted: /x/Backup_1.cbac passes, while
        // /x/Backup_1.txt shows the error and returns null.
        boolean correct = uri.getPath().matches("^.+\\.cbac$"); if(!correct) {      //Проверка на правильное расширение файла
            AppUtils.showMessage(AppGlobals.appContext.getString(R.string.backup_error)); return null;
        }

        try {
            InputStream inputStream = AppGlobals.activity.getContentResolver().openInputStream(uri);

            in = new BufferedReader(new InputStreamReader((inputStream)));
            String line;

            // readLine drops line breaks, so text spread over several lines is joined without
            // separators before decryption.
            while ((line = in.readLine()) != null) {
                result.append(line);

                // Reading stops once 20 * 1024 * 1024 = 20971520 characters have been collected,
                // so an oversized file is rejected instead of being held in memory.
                if(result.length() >= 20 * 1024 * 1024){
                    AppUtils.showMessage(AppGlobals.appContext.getString(R.string.backup_error));
                    return null;
                }
            }

            String receivedData = result.toString();
            if(receivedData == null) return null;

            // A null from decrypt or Gson, or any failed check below, returns null without a
            // message here; showDialog then shows the error.
            String bkpString = Settings.cipher.decrypt(receivedData);

            if(bkpString == null) return null;

            Gson gson = new Gson();
            BackupData response = gson.fromJson(bkpString, BackupData.class); if(response == null) return null;

            //Базовая проверка валидности файла бэкапа
            if(response.stringPrefs == null || response.boolPrefs == null || response.floatPrefs == null || response.intPrefs == null || response.longPrefs == null) return null;
            // A backup passes only with all five typed maps, a ProfileSettings_profiles string and
            // a non-empty pids map holding a USER key.
            if(response.stringPrefs.get("ProfileSettings_profiles") == null) return null;
            if(response.pids == null || response.pids.isEmpty() || response.pids.size() < 1 || !response.pids.containsKey("USER")) return null;

            return response;
        } catch (Exception ex) {
            AppUtils.showMessage(AppGlobals.appContext.getString(R.string.backup_error));
            ex.printStackTrace();
            return null;
        } finally{
            // The reader is closed on every exit path, including the size-limit return.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Показать диалог создания резервной копи
     */
    public static void showDialog(Context context, Intent intent) {
        // Only one dialog exists at a time; a call while one is open is ignored.
        if(dialog != null) return;
        dialog = new Dialog(context, R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dlg_backup);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View btnAction = dialog.findViewById(R.id.dlg_btn_action);
        TextView textHead = dialog.findViewById(R.id.dlg_text_head);
        TextView textActionInfo = dialog.findViewById(R.id.dlg_text_info);

        if(intent != null){
            //Запускаем для восстановления настроек из бэкапа
            textHead.setText(context.getString(R.string.acti_prefs_backup_file_detected));
            // Restore mode reads and checks the file before anything is shown; on failure the
            // dialog is dropped unshown, so the guard above lets a later call try again.
            backupData = readBackupFile(intent);
            if(backupData == null) {
                AppUtils.showMessage(AppGlobals.appContext.getString(R.string.backup_error));
                dialog = null;
                return;
            }

            textActionInfo.setText(context.getString(R.string.backup_restore_info));
        } else {
            //Запускаем для создания бэкапа настроек
            textHead.setText(context.getString(R.string.acti_prefs_create_settings_backup));
            // The name is fixed here so the share button, the dismiss listener and startBackup all
            // use the same file.
            backupName = "Backup_" + AppUtils.getTimestamp() + ".cbac";
            textActionInfo.setText(context.getString(R.string.gauge_set, "Backup", backupName));
        }

        ViewUtils.scaleViews(dialog.findViewById(R.id.dialog_root), true, 1.0f);
        ViewUtils.scaleText(dialog.findViewById(R.id.dialog_root), 1.0f);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal asks Settings to delete the file named by backupName from the
                // Backup folder; clearing the static field lets showDialog open a new dialog.
                Settings.deleteFile("Backup", getBackupName());

                DialogBackup.dialog = null;
            }
        });

        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri fileURI = null;
                try {
                    String folderName = "Backup/";
                    // The file is looked up under Backup/ in the app files directory; if it does
                    // not exist no chooser is started.
                    File file = new File(AppGlobals.appContext.getFilesDir(), folderName + getBackupName());
                    if (file.exists()) {
                        // The authority must match a FileProvider declared for the app, otherwise
                        // getUriForFile throws and fileURI stays null.
                        fileURI = FileProvider.getUriForFile(AppGlobals.appContext, "com.cyneren.carbit.fileprovider", file);
                    }
                } catch (Exception e) {}

                // The read grant lets the receiving app open the content URI.
                Intent prefsSharingIntent = new Intent(Intent.ACTION_SEND);
                prefsSharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                prefsSharingIntent.setType("application/csv");


                prefsSharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (fileURI != null) {
                    prefsSharingIntent.putExtra(Intent.EXTRA_STREAM, fileURI);

                    try {
                        // Started from the application context, the chooser needs a new task.
                        AppGlobals.appContext.startActivity(Intent.createChooser(prefsSharingIntent, "").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ex) {}
                }
            }
        });

        // The captured intent picks the mode again: null creates a backup, anything else restores
        // the data read in showDialog.
        dialog.findViewById(R.id.dlg_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intent == null) startBackup(v, context);
                else restoreSettings(v, context);
            }
        });
        dialog.findViewById(R.id.dlg_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        dialog.show();
    }
    /**
     * Запускаем создание бэкапа
     */
    private static void startBackup(View v, Context context) {
        // Removing the listener stops repeated taps; on success a new listener that only closes
        // the dialog is attached.
        v.setOnClickListener(null);
        showProgress(context);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String backupContent = null;

                try {
                    // Bootstrap, DataCache and Settings are flushed and saved first, so
                    // buildBackupString reads preferences only after these calls have run.
                    Bootstrap.flush();
                    DataCache.flush();
                    //Сохраняем все настройки
                    Settings.saveAll();
                    //Загружаем в строку хранящиеся там настройки и шифруем её
                    backupContent = buildBackupString();
                    //Записываем файл из строки на диск
                    Settings.writeFile("Backup", getBackupName(), backupContent);

                    success = true;
                } catch (Exception ignored) {
                    success = false;
                }

                // A second copy goes through writeDownloadFile; its failure is ignored and does
                // not change success.
                try {
                    Settings.writeDownloadFile("Backup/" + getBackupName(), backupContent);
                } catch (Exception ignored) {}

                Activity activity = AppGlobals.activity;
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was cancelled meanwhile, no message is shown.
                            if (dialog != null){
                                if (success) {
                                    showSuccessMessage(context);

                                    // The OK button now just closes the dialog, which through the
                                    // dismiss listener also deletes the backup file.
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dismissDialog();
                                        }
                                    });
                                } else {
                                    AppUtils.showError(context.getString(R.string.backup_save_error));
                                    dismissDialog();
                                }
                            }
                        }
                    });
                } else {
                    dismissDialog();
                }
            }
        });
        thread.start();
    }
    /**
     * Показываем сообщение об удачном создании бэкапа
     */
    private static void showSuccessMessage(Context context) {
        // Reuses the info text to show the saved file name, reveals the share button and hides the
        // progress area.
        TextView textInfo = dialog.findViewById(R.id.dlg_text_info);
        textInfo.setText(context.getString(R.string.logger_backup_success) + "\n" + backupName);
        textInfo.setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.dlg_btn_action).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.dlg_progress_wrapper).setVisibility(View.INVISIBLE);
    }
    /**
     * Показать прогресс бар для процесса создания или восстановления бэкапа
     */
    private static void showProgress(Context context) {
        // Hides the info text and the cancel button while the worker thread runs; it needs dialog
        // to be non-null, which holds since it is only called from the OK button of a shown
        // dialog.
        TextView textInfo = dialog.findViewById(R.id.dlg_text_info);
        textInfo.setVisibility(View.INVISIBLE);

        dialog.findViewById(R.id.dlg_btn_cancel).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.dlg_progress).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.dlg_progress_wrapper).setVisibility(View.VISIBLE);
    }
}
