/*
 * Checks the service that keeps the app's ongoing notification. It covers what launching the app
 * posts under id 23, how NOTIFY and STOP intents change that notification, and how the
 * notification's stop button and its dismissal reach the service through the broadcast receiver.
 * Most tests launch the whole app with AppRun, so the service is already in the foreground, and
 * then send further intents through the same service controller. The tests that build the service
 * alone show what it does before that point. Where a pending intent is sent, the test idles the
 * main looper and calls runServices before it asserts.
 */
package com.cyneren.carbit.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.cyneren.carbit.AppRun;
import com.cyneren.carbit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ForegroundConnectServiceTest {
    /**
     * Each action name is this prefix plus a suffix such as NOTIFY_FOREGROUND_SERVICE.
     */
    private static final String ACTION = "com.cyneren.carbit.ForegroundConnectService.ACTION_";

    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // The flag is static, so it is cleared before each test. Otherwise a test that presses
        // stop app would leave it true for theReceiverDoesNothingWhileNoActivityIsHeld, which
        // asserts that it stays false.
        d.exitRequested = false;
    }

    /**
     * Returns the notification under id 23, the id the first test shows startForeground used, or
     * null when none is posted.
     */
    private Notification notification() {
        return shadowOf(manager).getNotification(23);
    }

    private static Intent action(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), ForegroundConnectService.class).setAction(ACTION + name);
    }

    @Test
    public void launchingTheAppPostsTheOngoingNotificationInTheForeground() throws Exception {
        AppRun run = AppRun.launch();

        assertTrue(run.service.get().foregroundStarted);
        assertEquals(23, shadowOf(run.service.get()).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals("working in the background", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.car_bit_icon_white_small, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(1, notification.actions.length);
        assertEquals("stop app", notification.actions[0].title.toString());
        // getSavedIntent unwraps the PendingIntent, which shows that the button targets the
        // broadcast receiver rather than the service.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ForegroundConnectServiceBroadcastReceiver.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void notifyReplacesTheTextAndSwitchesTheIcon() throws Exception {
        AppRun run = AppRun.launch();

        // Each startCommand passes a new start id as its last argument. With alarm true, the small
        // icon must switch to the alarm drawable.
        run.service.withIntent(action("NOTIFY_FOREGROUND_SERVICE").putExtra("message", "no link").putExtra("alarm", true)).startCommand(0, 2);
        assertEquals("no link", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.blink_global_alarm_icone, notification().getSmallIcon().getResId());

        run.service.withIntent(action("NOTIFY_FOREGROUND_SERVICE").putExtra("message", "connected").putExtra("alarm", false)).startCommand(0, 3);
        assertEquals("connected", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.car_bit_icon_white_small, notification().getSmallIcon().getResId());
        // Both updates reuse id 23, so the manager still holds a single notification.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void notifyBeforeTheNotificationWasBuiltIsDropped() {
        // The service is built without launching the app, so NOTIFY arrives as its first command,
        // before any notification exists.
        ServiceController<ForegroundConnectService> service = Robolectric.buildService(ForegroundConnectService.class,
                action("NOTIFY_FOREGROUND_SERVICE").putExtra("message", "x").putExtra("alarm", true)).create().startCommand(0, 1);

        assertNull(notification());
        assertFalse(service.get().foregroundStarted);
    }

    @Test
    public void stopEndsTheServiceOnlyWhenItIsInTheForeground() throws Exception {
        ServiceController<ForegroundConnectService> idle = Robolectric.buildService(ForegroundConnectService.class,
                action("STOP_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        // Without a foreground notification, the STOP intent leaves the service running.
        assertFalse(shadowOf(idle.get()).isStoppedBySelf());

        AppRun run = AppRun.launch();
        run.service.withIntent(action("STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
        assertTrue(shadowOf(run.service.get()).isForegroundStopped());
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
    }

    @Test
    public void aDismissedNotificationIsPostedAgain() throws Exception {
        AppRun run = AppRun.launch();
        Notification posted = notification();
        // Cancelling removes the notification as a swipe would, but the test must send its delete
        // intent by hand.
        manager.cancel(23);

        posted.deleteIntent.send();
        // The broadcast is dispatched on the main looper. Any service start it causes is then run
        // by runServices before the assertions.
        shadowOf(app.getMainLooper()).idle();
        run.runServices();

        assertEquals("working in the background", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(run.service.get().foregroundStarted);
    }

    @Test
    public void theStopAppButtonEndsTheServiceAndTheActivity() throws Exception {
        AppRun run = AppRun.launch();

        notification().actions[0].actionIntent.send();
        shadowOf(app.getMainLooper()).idle();
        run.runServices();

        assertTrue(d.exitRequested);
        assertTrue(run.activity.get().isFinishing());
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
    }

    @Test
    public void theReceiverDoesNothingWhileNoActivityIsHeld() throws Exception {
        AppRun run = AppRun.launch();
        Notification posted = notification();
        // With the static holder cleared, the receiver gets the same stop and delete intents the
        // notification carries. It must not set the exit flag, finish the activity or start the
        // service.
        ForegroundConnectServiceBroadcastReceiver.activityHolder = null;

        new ForegroundConnectServiceBroadcastReceiver().onReceive(app, shadowOf(posted.actions[0].actionIntent).getSavedIntent());
        new ForegroundConnectServiceBroadcastReceiver().onReceive(app, shadowOf(posted.deleteIntent).getSavedIntent());

        assertFalse(d.exitRequested);
        assertFalse(run.activity.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void timeoutStopsTheForegroundAndTheService() throws Exception {
        AppRun run = AppRun.launch();

        // onTimeout is the platform callback for a foreground service whose time limit has run
        // out. Here it is called directly with start id 1.
        run.service.get().onTimeout(1);

        assertTrue(shadowOf(run.service.get()).isForegroundStopped());
        assertTrue(shadowOf(run.service.get()).isStoppedBySelf());
    }
}
