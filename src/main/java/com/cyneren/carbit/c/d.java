/*
 * The launcher activity. It publishes itself through static fields, shows the main layout, starts
 * ForegroundConnectService, and opens DialogBackup, with a null intent from the button or with the
 * launching intent. closeApp sends the service a stop action and finishes.
 */
package com.cyneren.carbit.c;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyneren.carbit.R;
import com.cyneren.carbit.core.AppGlobals;
import com.cyneren.carbit.dialogs.DialogBackup;

import unnamed.ActivityHolder;

/**
 * The launcher activity. It starts the foreground service, and opens the backup dialog: to create
 * a backup from its button, to restore one when it is started on a .cbac file.
 */
public class d extends Activity {
    public static d instance;
    public static boolean exitRequested = false;
    public static boolean moveTaskToBackOnExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The statics are set before the layout and the service start, so anything run from here
        // on finds this activity in them.
        instance = this;
        AppGlobals.activity = this;
        ForegroundConnectServiceBroadcastReceiver.activityHolder = new ActivityHolder(this);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_create_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogBackup.showDialog(d.this, null);
            }
        });
        // Runs on every onCreate, including recreation; a service that is already running gets the
        // intent in onStartCommand instead of a second instance being made.
        startService(new Intent(this, ForegroundConnectService.class));

        Intent intent = getIntent();
        // Only a VIEW intent that carries data opens the restore path; the plain launcher intent
        // has neither.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            DialogBackup.showDialog(this, intent);
        }
    }

    /** Called by ForegroundConnectServiceBroadcastReceiver when the user exits. */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /** Stops the foreground service and finishes the activity. */
    public void closeApp() {
        Intent stop = new Intent(this, ForegroundConnectService.class);
        stop.setAction("com.cyneren.carbit.ForegroundConnectService.ACTION_STOP_FOREGROUND_SERVICE");
        startService(stop);
        finish();
    }
}
