/*
 * Launches the app under Robolectric and prints a plain-text picture of it: the launched
 * activity's class, every visible text view in its window, then the title, text and action labels
 * of notification 23, and whether the service reached the foreground. start drives the launch and
 * the notification lookup, and print walks the window's view tree.
 */
package com.cyneren.carbit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not part of the test suite: `mvn -B -q test -Dtest=StartApp` launches the app and prints what
 * its screen and its ongoing notification show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRun run = AppRun.launch();
        System.out.println("Screen of " + run.activity.get().getClass().getName() + ":");
        print(run.activity.get().getWindow().getDecorView());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Robolectric's notification manager shadow keeps posted notifications by id, so the
        // service's notification is read back directly under 23.
        Notification notification = shadowOf(manager).getNotification(23);
        System.out.println("Notification 23" + (run.service.get().foregroundStarted ? " (foreground service):" : ":"));
        System.out.println("  title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("  action: [" + action.title + "]");
        }
    }

    private static void print(View view) {
        // isShown also needs every ancestor to be visible, so text inside a hidden container is
        // skipped. Buttons and edit fields extend TextView, so they print here under their own
        // class name.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
