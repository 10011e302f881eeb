/*
 * Keeps one low-importance channel, made lazily, and offers small edits to a given channel;
 * nothing here registers a channel with NotificationManager.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;

/**
 * The app's one notification channel, for the foreground service's ongoing notification.
 */
public final class NotificationChannelHelper {
    private static final String CHANNEL_ID = "com.cyneren.carbit.foreground";
    private static final String CHANNEL_NAME = "CarBit";

    private static NotificationChannel channel;

    private NotificationChannelHelper() {
    }

    /** Makes the channel once. */
    public static void prepareChannel() {
        if (channel == null) {
            // NotificationChannel needs API 26; IMPORTANCE_LOW shows notifications without sound.
            channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        }
    }

    public static NotificationChannel createChannel() {
        prepareChannel();
        return channel;
    }

    public static void configureChannel(NotificationChannel channel) {
        // These settings take effect only if made before the channel is created with
        // NotificationManager; after that the system ignores changes to them.
        channel.setShowBadge(false);
        channel.enableVibration(false);
    }

    public static void setChannelSound(NotificationChannel channel, AudioAttributes attributes) {
        // Keeps the channel's current sound URI and replaces only its audio attributes.
        channel.setSound(channel.getSound(), attributes);
    }
}
