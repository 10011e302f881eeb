/*
 * Handles the two broadcasts wired to ForegroundConnectService's notification, both acting through
 * the static activityHolder. The exit button sets d.exitRequested, sends the held task to the back
 * or calls onStop on it, then calls closeApp. The delete case starts the service with the
 * user-delete action so the notification is posted again. Both do nothing while activityHolder is
 * null.
 */
package com.cyneren.carbit.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ActivityHolder;

public class ForegroundConnectServiceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and set from outside this class; while it is null both actions are ignored.
     */
    public static ActivityHolder activityHolder = null;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (null == intent || null == intent.getAction())
            return;

        switch (intent.getAction()) {
            case "com.cyneren.carbit.ForegroundConnectService.BROADCAST_BUTTON_EXIT_ACTION": {
                if (null != activityHolder) {
                    d activity = activityHolder.activity;
                    try {
                        // If moveTaskToBack or onStop throws, the catch sets the flag again and
                        // calls finish; closeApp runs in both cases.
                        d.exitRequested = true;
                        if (d.moveTaskToBackOnExit) {
                            activity.moveTaskToBack(true);
                        } else {
                            activity.onStop();
                        }
                    } catch (Exception e) {
                        d.exitRequested = true;
                        activity.finish();
                    }
                    activity.closeApp();
                    return;
                }
            }
            // With no holder the exit broadcast breaks out here and does nothing.
            break;
            case "com.cyneren.carbit.ForegroundConnectService.BROADCAST_DELETE_NOTIFICATION_ACTION": {
                if (activityHolder != null) {
                    Context activityContext = activityHolder.activity;
                    try {
                        // The service intent is built on the application context but started
                        // through the held context.
                        Context applicationContext = activityContext.getApplicationContext();
                        Intent deleteIntent = new Intent(applicationContext, ForegroundConnectService.class);
                        deleteIntent.setAction("com.cyneren.carbit.ForegroundConnectService.ACTION_USER_DELETE_NOTIFICATION_FOREGROUND_SERVICE");
                        activityContext.startService(deleteIntent);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
