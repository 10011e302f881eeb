/*
 * Keeps a persistent foreground notification up for the app and updates it on request.
 * onStartCommand acts on the intent action: a user delete brings the notification back, a stop
 * request takes the service down, a notify request swaps the icon and text on the cached builder,
 * and any other action, or none, starts the foreground notification. startForegroundNotification
 * builds the notification once, keeps the builder in notificationBuilder and sets
 * foregroundStarted; later calls only re-post that builder under id 23. Delete and exit go through
 * ForegroundConnectServiceBroadcastReceiver, which sends the delete case back to this service.
 */
package com.cyneren.carbit.c;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyneren.carbit.R;

import unnamed.AudioAttributesHelper;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannelHelper;
import unnamed.ServiceApi29Helper;
import unnamed.ServiceApi34Helper;

public class ForegroundConnectService extends Service {
    /**
     * Created on the first successful foreground start and reused for every later post; it stays
     * null until then, so notify requests that arrive earlier are dropped.
     */
    public NotificationBuilder notificationBuilder = null;
    /**
     * True once startForeground has returned; it decides whether startForegroundNotification
     * builds everything or only re-posts the cached builder.
     */
    public boolean foregroundStarted = false;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as the system passes when restarting a START_STICKY service, skips all
        // handling and just returns START_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            if (null != action) {
                switch (action) {
                    case "com.cyneren.carbit.ForegroundConnectService.ACTION_USER_DELETE_NOTIFICATION_FOREGROUND_SERVICE": {
                        // Clearing the flag forces a full rebuild and a fresh startForeground
                        // call, so a notification the user dismissed is shown again.
                        foregroundStarted = false;
                        startForegroundNotification();
                    }
                    return START_STICKY;
                    case "com.cyneren.carbit.ForegroundConnectService.ACTION_STOP_FOREGROUND_SERVICE": {
                        // The stop request only has an effect once the service is in the
                        // foreground; before that it is ignored.
                        if (foregroundStarted) {
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                    return START_STICKY;
                    case "com.cyneren.carbit.ForegroundConnectService.ACTION_NOTIFY_FOREGROUND_SERVICE": {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Without a builder from an earlier start there is nothing to update, so
                        // the request falls through to return without posting.
                        if (notificationManager != null && notificationBuilder != null) {
                            BaseBundle extra = intent.getExtras();
                            boolean alarm = extra.getBoolean("alarm");
                            String text = extra.getString("message");
                            // The alarm extra picks the alarm icon or the normal small icon; a
                            // missing key reads as false and gives the normal one.
                            if (alarm) {
                                notificationBuilder.notification.icon = R.drawable.blink_global_alarm_icone;
                            } else {
                                notificationBuilder.notification.icon = R.drawable.car_bit_icon_white_small;
                            }
                            notificationBuilder.contentText = NotificationBuilder.limitCharSequenceLength(text);
                            // Posting under id 23, the id passed to startForeground, replaces the
                            // foreground notification in place instead of adding a second one.
                            notificationManager.notify(23, notificationBuilder.build());
                            return START_STICKY;
                        }
                    }
                    return START_STICKY;
                }
            }

            // Reached for a null action or any action not matched by the cases above.
            startForegroundNotification();
        }
        return START_STICKY;
    }

    @Override
    public final void onTimeout(int startId) {
        super.onTimeout(startId);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * If the service is already in the foreground this only re-posts the cached builder. Otherwise
     * it builds the channel, builder, pending intents and notification, then calls startForeground
     * with a service type chosen by API level and permission. An exception is printed and leaves
     * foregroundStarted false, so the next call retries the full build.
     */
    public final void startForegroundNotification() {
        if (foregroundStarted) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationBuilder != null) {
                notificationManager.notify(23, notificationBuilder.build());
            }
        } else {
            try {
                Intent clickNotificationIntent = new Intent(this, d.class);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, clickNotificationIntent, PendingIntent.FLAG_IMMUTABLE);

                // Notification channels exist only from API 26; older versions build without a
                // channel id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannelHelper.prepareChannel();
                    NotificationChannel channel = NotificationChannelHelper.createChannel();
                    NotificationChannelHelper.configureChannel(channel);
                    NotificationChannelHelper.setChannelSound(channel, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder = new NotificationBuilder(this, channel.getId());
                } else {
                    notificationBuilder = new NotificationBuilder(this, null);
                }

                Intent exitIntent = new Intent(this, ForegroundConnectServiceBroadcastReceiver.class);
                exitIntent.setAction("com.cyneren.carbit.ForegroundConnectService.BROADCAST_BUTTON_EXIT_ACTION");
                // Both broadcasts use request code 0 but carry different actions, so they resolve
                // to two separate pending intents.
                PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);

                Intent notifyDeleteIntent = new Intent(this, ForegroundConnectServiceBroadcastReceiver.class);
                notifyDeleteIntent.setAction("com.cyneren.carbit.ForegroundConnectService.BROADCAST_DELETE_NOTIFICATION_ACTION");
                PendingIntent deleteNotificationPendingIntent = PendingIntent.getBroadcast(this, 0, notifyDeleteIntent, PendingIntent.FLAG_IMMUTABLE);

                // Ongoing, not auto-cancelled on tap, and set to alert only once, so later
                // re-posts under id 23 stay silent.
                notificationBuilder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
                Notification baseNotification = notificationBuilder.notification;
                notificationBuilder.contentIntent = pendingIntent;
                notificationBuilder.contentText = NotificationBuilder.limitCharSequenceLength("");
                baseNotification.icon = R.drawable.car_bit_icon_white_small;
                notificationBuilder.contentTitle = NotificationBuilder.limitCharSequenceLength(getString(R.string.working_in_the_background));
                notificationBuilder.showWhen = false;
                baseNotification.tickerText = NotificationBuilder.limitCharSequenceLength("");
                baseNotification.when = System.currentTimeMillis();
                notificationBuilder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
                baseNotification.sound = null;
                baseNotification.audioStreamType = Notification.STREAM_DEFAULT;
                baseNotification.audioAttributes = AudioAttributesHelper.build(AudioAttributesHelper.setUsage(AudioAttributesHelper.setContentType(AudioAttributesHelper.newBuilder(), AudioAttributes.CONTENT_TYPE_SONIFICATION), AudioAttributes.USAGE_NOTIFICATION));
                notificationBuilder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
                // If the user still dismisses the notification, the delete broadcast goes to the
                // receiver, which sends the user-delete action back here to show it again.
                baseNotification.deleteIntent = deleteNotificationPendingIntent;
                notificationBuilder.actions.add(new NotificationCompat.Action(0, getString(R.string.stop_app), stopPendingIntent));

                Notification notification = notificationBuilder.build();
                // All manifest service types when fine location is granted, otherwise connected device only
                int serviceType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE) : 0;
                // Below API 30 serviceType is 0. API 34 and API 29 each use their own helper that
                // passes the type, and older versions use the two-argument startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    ServiceApi34Helper.startForeground(this, 23, notification, serviceType);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceApi29Helper.startForeground(this, 23, notification, serviceType);
                } else {
                    startForeground(23, notification);
                }

                // Set only after startForeground returns, so any failure above leaves the flag
                // false.
                foregroundStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
