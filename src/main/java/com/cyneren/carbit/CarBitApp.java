/*
 * Sets the static context, preferences and backup cipher that AppGlobals and Settings hand out.
 * Android creates the manifest's content providers before onCreate runs, so those providers cannot
 * use these values.
 */
package com.cyneren.carbit;

import com.cyneren.carbit.c.BackupCipher;
import com.cyneren.carbit.c.Settings;
import com.cyneren.carbit.core.AppGlobals;

import ru.ok.tracer.TracerApplication;

/**
 * The application: sets the app's globals and settings.
 */
public class CarBitApp extends TracerApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.appContext = this;
        Settings.preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
        Settings.cipher = new BackupCipher();
    }
}
